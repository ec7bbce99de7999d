/*
 * Runs an external IdP login in test mode, using the same authenticate-then-map flow as
 * ExternalIdPAuthenticationProvider. Each step is recorded in a LoginTestResult and stored through
 * IdmAuthenticationProvider.logIdPTestResult, whether the test passes or fails.
 * springAuthenticateInTest covers the delegate login and logs its own failures. authenticate then
 * records the connection, the user, the IdP roles and the profile, followed by the mapped roles
 * and privileges. testResult is reassigned after every progress, success or failure call, and only
 * the last value is logged.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.platform.idm.adapter.idp.ExternalIdPAuthenticationToken;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.core.idptest.LoginTestResult;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class ExternalIdPTestAuthenticationProvider implements AuthenticationProvider {

	private final IdmAuthenticationProvider idmAuthenticationProvider;
	private final AuthenticationProvider authenticationProvider;
	private final String externalIdpName;

	public ExternalIdPTestAuthenticationProvider(IdmAuthenticationProvider idmAuthenticationProvider, final AuthenticationProvider authenticationProvider, String externalIdpName) {
		this.idmAuthenticationProvider = Preconditions.checkNotNull(idmAuthenticationProvider);
		this.authenticationProvider = Preconditions.checkNotNull(authenticationProvider);
		this.externalIdpName = Preconditions.checkNotNull(externalIdpName);
	}

	@Override
	public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
		// This call sits outside the try, so a delegate failure is logged once inside
		// springAuthenticateInTest and never reaches the finally block below.
		final Authentication user = springAuthenticateInTest(authentication, this.authenticationProvider, this.externalIdpName, this.idmAuthenticationProvider);

		LoginTestResult testResult = LoginTestResult.startResult();
		try {
			final ImmutableMap<ProfileProperty, Object> idpUserProfile = SpringSecurityAuthenticationProcessor.extractProfile(user);
			final Locale locale = SpringSecurityAuthenticationProcessor.extractLocale(authentication.getDetails());
			final Set<String> roles = SpringSecurityAuthenticationProcessor.extractRoles(user.getAuthorities());

			// Recorded before mapping, so a failed mapping still leaves a record of what the IdP
			// returned.
			testResult = testResult.progress(
					IdPTestMessages.connectToIdP(true),
					IdPTestMessages.authenticatingUser(user.getName()),
					IdPTestMessages.rolesFromIdP(roles),
					IdPTestMessages.profile(idpUserProfile)
			);

			try {

				final Set<GrantedAuthority> mappedAuthorities = new HashSet<>(this.idmAuthenticationProvider.postAuthenticate(this
								.externalIdpName,
						user.getName(),
						locale,
						roles,
						idpUserProfile));

				testResult = testResult.success(
						IdPTestMessages.mappedRoles(SpringSecurityAuthenticationProcessor.extractRoles(mappedAuthorities)),
						IdPTestMessages.platformPrivileges(SpringSecurityAuthenticationProcessor.extractPrivs(mappedAuthorities))
				);

				return new ExternalIdPAuthenticationToken(
						user.getPrincipal(), mappedAuthorities, this.externalIdpName);

			} catch (final Exception e) {
				testResult = testResult.failure(IdPTestMessages.unexpected(e));
				throw new IllegalStateException(e);
			}
		} finally {
			// Logs the final result in both cases: on success, and after a mapping failure.
			this.idmAuthenticationProvider.logIdPTestResult(externalIdpName, testResult);
		}

	}

	@Override
	public boolean supports(final Class<?> authentication) {
		return this.authenticationProvider.supports(authentication);
	}

	/**
	 * Authenticates with the given delegate and returns its result. On failure it logs a failed
	 * LoginTestResult for the IdP before rethrowing; on success nothing is logged here.
	 */
	public static Authentication springAuthenticateInTest(Authentication authentication, AuthenticationProvider springAuthenticationProvider, String externalIdpName, IdmAuthenticationProvider idmAuthenticationProvider) {
		LoginTestResult testResult = LoginTestResult.startResult();
		try {
			return springAuthenticationProvider.authenticate(authentication);
		} catch (AuthenticationServiceException e) {
			idmAuthenticationProvider.logIdPTestResult(externalIdpName, testResult.failure("Connecting to IdP : Failed", e.toString().replace("\0", "")));
			throw new AuthenticationException("System exception", e) {};
		} catch (BadCredentialsException e) {
			// Bad credentials are recorded with the connection step as OK and only the user step
			// as Failed.
			idmAuthenticationProvider.logIdPTestResult(externalIdpName, testResult.failure(
					IdPTestMessages.connectToIdP(true),
					IdPTestMessages.authenticatingUser(null),
					IdPTestMessages.exceptionAsString(e)
			));
			throw e;
		} catch (AuthenticationException e) {
			idmAuthenticationProvider.logIdPTestResult(externalIdpName, testResult.failure(
					IdPTestMessages.authenticatingUser(null),
					IdPTestMessages.exceptionAsString(e)
			));
			throw e;
		} catch (Throwable e) {
			idmAuthenticationProvider.logIdPTestResult(externalIdpName, testResult.failure(IdPTestMessages.unexpected(e)));
			throw new IllegalStateException(e);
		}

	}

}
