/*
 * Wraps another SAML authentication converter so that the token it produces also carries request
 * details from the given details source. It also sorts failures: authentication exceptions pass
 * through unchanged, and any other exception becomes an InternalAuthenticationServiceException.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationConverter;

public class IdmSaml2AuthenticationTokenConverter implements AuthenticationConverter {

	private final AuthenticationConverter converter;
	private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;
	
	public IdmSaml2AuthenticationTokenConverter(
			AuthenticationConverter converter,
			AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
		this.converter = converter; 
		this.authenticationDetailsSource = authenticationDetailsSource;
	}

	@Override
	public Authentication convert(HttpServletRequest request) {
		try {
			Authentication authentication = converter.convert(request);
			// A null result, or a token type without settable details, is returned as is with no
			// details attached.
			if (authentication instanceof AbstractAuthenticationToken) {
				((AbstractAuthenticationToken) authentication).setDetails(this.authenticationDetailsSource.buildDetails(request));
			}
			return authentication;
		}
		catch (AuthenticationException e) {
			// Rethrown unchanged so the caller still sees the specific authentication failure and
			// not the internal wrapper below.
			throw e;
		}
		catch (Exception e) {
			// Keeps the original exception as the cause so its stack trace survives the
			// conversion.
			throw new InternalAuthenticationServiceException(e.getMessage(), e);
		}
	}
}
