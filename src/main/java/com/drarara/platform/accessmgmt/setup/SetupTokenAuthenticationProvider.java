/*
 * Authenticates a request by checking its credentials against the current setup token, granting a
 * fixed setup identity and role on a match. Bad tokens surface as bad credentials, while any other
 * failure is reported as an internal authentication error.
 */
package com.drarara.platform.accessmgmt.setup;

import com.drarara.platform.accessmgmt.adapters.idm.IdmAuthenticationProvider;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;

public class SetupTokenAuthenticationProvider implements AuthenticationProvider {
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		try {
			// Looks up the token on every authenticate call instead of keeping it in a field.
			SetupToken token = SetupToken.Companion.get();
			// The credentials are cast to String, so a non-String credential throws
			// ClassCastException, which the generic catch below wraps.
			if( token.matches((String)authentication.getCredentials())) {
				// On a match, returns a new authenticated token with the fixed principal
				// DRARARA_SETUP and only the drararaSetup role.
				return new UsernamePasswordAuthenticationToken(
					"DRARARA_SETUP",
					authentication.getCredentials(),
					AuthorityUtils.createAuthorityList("ROLE_drararaSetup")
				);
			} else {
				// This is an AuthenticationException, so the first catch rethrows it unchanged.
				throw new BadCredentialsException("Invalid setup token");
			}

		} catch (AuthenticationException e) {
			// Let authentication failures (e.g. bad credentials) propagate unchanged
			throw e;
		} catch (Exception e) {
			// Other failures, such as an error while fetching the token, become internal errors
			// rather than bad credentials.
			throw new InternalAuthenticationServiceException(e.getMessage(), e);
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Accepts the same authentication types as the password-based IDM provider by using its
		// static check.
		return IdmAuthenticationProvider.supportPasswords(authentication);
	}
}
