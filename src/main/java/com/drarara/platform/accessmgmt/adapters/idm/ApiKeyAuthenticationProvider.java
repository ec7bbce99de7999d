/*
 * Authenticates API calls that carry an ApiKeyAuthenticationToken. It passes the key, the caller's
 * remote address and the requested URI to ApiKeySignInService, then returns a new token for the
 * key's user, with authorities built from the roles and privileges the service grants. supports
 * limits the provider to that token type, which is what makes the cast in authenticate hold when a
 * Spring Security provider manager calls it. Sign-in failures are turned into Spring Security
 * exceptions, so the filter chain treats them as ordinary authentication failures.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.drarara.platform.idm.service.apikey.ApiKeyAuthentication;
import com.drarara.platform.idm.service.apikey.ApiKeyExpiredException;
import com.drarara.platform.idm.service.apikey.ApiKeySignInCommand;
import com.drarara.platform.idm.service.apikey.ApiKeySignInException;
import com.drarara.platform.idm.service.apikey.ApiKeySignInService;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * An AuthenticationProvider dedicated to process token based authentications initiated by external third party.<br />
 * This kind of authentication is dedicated to API authentications.
 */
public class ApiKeyAuthenticationProvider implements AuthenticationProvider {

	private final ApiKeySignInService apiKeySignInService;

	public ApiKeyAuthenticationProvider(ApiKeySignInService apiKeySignInService) {
		this.apiKeySignInService = Preconditions.checkNotNull(apiKeySignInService);
	}

	@Override
	public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
		try {
			// The incoming token's name holds the API key itself, not a user name; the returned
			// token replaces it with the resolved user name.
			final ApiKeyAuthenticationToken token = (ApiKeyAuthenticationToken) authentication;
			final ApiKeyAuthentication authorizations = this.apiKeySignInService.signIn(ApiKeySignInCommand.builder()
					.apiKeyToken(token.getName())
					.requestOrigin(token.getRemoteAddress())
					.requestedUri(token.getRequestUri())
					.build());

			// Remote address and URI are copied from the incoming token, so later steps still see
			// where the request came from and what it asked for.
			return new ApiKeyAuthenticationToken(
					authorizations.getApiKeyUserName(),
					token.getRemoteAddress(),
					token.getRequestUri(),
					SpringSecurityAuthenticationProcessor.createAuthorityList(authorizations.getApiKeyRoles(), authorizations.getGrantedPrivileges())
			);
		} catch (final ApiKeyExpiredException e) {
			// An expired key surfaces as CredentialsExpiredException, so callers can tell it apart
			// from a rejected key, which ends as BadCredentialsException below.
			throw new CredentialsExpiredException("Expired API Key " + authentication, e);
		} catch (final ApiKeySignInException e) {
			throw new BadCredentialsException("Unable to authenticate " + authentication, e);
		}
	}

	@Override
	public boolean supports(final Class<?> authentication) {
		return ApiKeyAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
