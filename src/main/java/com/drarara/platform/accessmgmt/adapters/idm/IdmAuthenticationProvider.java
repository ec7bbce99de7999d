/*
 * Authenticates a username and password against the platform's own identity store through
 * UserLoginApplicationService, with a per-IP attempt limit from LoginLimitService. The same class
 * also serves the external IdP providers: postAuthenticate turns an external login into platform
 * authorities, and logIdPTestResult stores IdP test outcomes. Internal and external logins both
 * build authorities from a user's effective roles and granted privileges through
 * createAuthorities.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.drarara.platform.idm.adapter.idp.InternalIdPAuthenticationToken;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.drarara.platform.idm.service.login.command.ExternalIdPUserLoginCommand;
import com.drarara.platform.idm.service.login.command.InternalIdPLoginUserCommand;
import com.drarara.platform.idm.service.login.command.LogIdPTestCommand;
import com.drarara.platform.idm.service.login.data.UserLoginData;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication provider using the IDM Service for authentication.
 * {@link #authenticate(Authentication)} must be called with a {@link UsernamePasswordAuthenticationToken}. It delegates
 * the authentication to the {@link UserLoginApplicationService#internalIdPLoginUser(InternalIdPLoginUserCommand)} providing the authentication details
 * (user/credentials).
 */
public class IdmAuthenticationProvider implements AuthenticationProvider {

	private final UserLoginApplicationService userLoginApplicationService;
	/**
	 * Tracks failed attempts per IP address; it is checked before each internal login and notified
	 * of each rejected one.
	 */
	private final LoginLimitService loginLimitService;

	public IdmAuthenticationProvider(UserLoginApplicationService userLoginApplicationService, LoginLimitService loginLimitService) {
		this.loginLimitService = Preconditions.checkNotNull(loginLimitService);
		this.userLoginApplicationService = Preconditions.checkNotNull(userLoginApplicationService);
	}

	/**
	 * Authenticates the provided {@code authentication} object.
	 *
	 * @param authentication An authentication object that contains the authentication credentials. The principal must be the username
	 *                       and the credentials, the password.
	 * @return an {@link InternalIdPAuthenticationToken} if the authentication succeed.
	 * @throws BadCredentialsException if the authentication fails.
	 */
	@Override
	public Authentication authenticate(final Authentication authentication) {
		// Details must be an IdmDetails. Missing details fail the request as a service error
		// rather than a credentials error, and no attempt is counted.
		final String ipAddress = Optional.ofNullable((IdmDetails) authentication.getDetails())
				.orElseThrow(() -> new AuthenticationServiceException("Missing authentication details"))
				.getIpAddress();
		// A blocked address is refused before the password is checked, so attempts made while
		// blocked are not counted here.
		if(loginLimitService.isBlocked(ipAddress)){
			throw new AuthenticationLimitException("Too many connection attempts for user: " + authentication.getName());
		}

		// An empty result means the service rejected the credentials.
		Optional<UserLoginData> loginResult = userLoginApplicationService.internalIdPLoginUser(InternalIdPLoginUserCommand.create(
				authentication.getName(),
				authentication.getCredentials().toString(),
				SpringSecurityAuthenticationProcessor.extractLocale(authentication.getDetails())
		));
		// On success the principal wraps the whole login data, and the original credentials stay
		// on the token.
		return loginResult.map(userLoginData -> new InternalIdPAuthenticationToken(
				new InternalIdPLoginPrincipal(userLoginData), authentication.getCredentials(), createAuthorities(userLoginData)))
				.orElseThrow(() -> {
					// Only rejected credentials count toward the limit; the blocked and
					// missing-details cases above do not.
					loginLimitService.loginFailed(ipAddress);
					return new BadCredentialsException("Invalid authentication");
				});
	}

	private Collection<GrantedAuthority> createAuthorities(UserLoginData userLoginData) {
		return SpringSecurityAuthenticationProcessor.createAuthorityList(userLoginData.getUserAuthorities()
						.getEffectiveRoles(),
				userLoginData.getUserAuthorities().getGrantedPrivileges());
	}

	/**
	 * When the service returns no login data, the result is an empty authority list rather than an
	 * exception, so callers still issue a token, just without authorities.
	 */
	public Collection<GrantedAuthority> postAuthenticate(String externalIdpName, String user, Locale browserLocale, Set<String> roles, ImmutableMap<ProfileProperty, Object> idpUserProfile) {
		return userLoginApplicationService.externalIdPLoginUser(ExternalIdPUserLoginCommand.builder()
						.externalIdpName(externalIdpName)
						.username(user)
						.idpUserRoles(ImmutableSet.copyOf(roles))
						.idpUserProfile(idpUserProfile)
						.browserLocale(browserLocale)
						.build()
				).map(this::createAuthorities)
				.orElse(Collections.emptyList());
	}

	public void logIdPTestResult(String externalIdpName, LoginTestResult result) {
		userLoginApplicationService.logIdPTestResult(LogIdPTestCommand.builder()
				.externalIdpName(externalIdpName)
				.result(result)
				.build()
		);
	}

	@Override
	public boolean supports(final Class<?> authentication) {
		return supportPasswords(authentication);
	}

	/**
	 * Accepts UsernamePasswordAuthenticationToken and any of its subclasses.
	 */
	public static boolean supportPasswords(final Class<?> authentication) {
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}

	/**
	 * Custom implementation of {@link AuthenticatedPrincipal} with extra
	 * field for password expiration.
	 */
	public static class InternalIdPLoginPrincipal implements AuthenticatedPrincipal {

		private final UserLoginData loginData;

		public InternalIdPLoginPrincipal(UserLoginData loginData) {
			this.loginData = loginData;
		}

		/**
		 * Lets later steps check whether the user must change the password; the value is read
		 * directly from the login data.
		 */
		public boolean isShouldChangePassword() {
			return loginData.isShouldChangePassword();
		}

		@Override
		public String getName() {
			return loginData.getUsername();
		}
	}

}
