package com.drarara.platform.accessmgmt.adapters.idm;

import org.springframework.security.core.AuthenticationException;

/**
 * Exception thrown when authentication is blocked because of too many attempts.
 */
public class AuthenticationLimitException extends AuthenticationException {

	/**
	 * Creates an authentication limit exception.
	 * 
	 * @param msg
	 *            the exception message.
	 */
	public AuthenticationLimitException(String msg) {
		// As an AuthenticationException, it goes through Spring Security failure handling like any
		// other login failure.
		super(msg);
	}
}
