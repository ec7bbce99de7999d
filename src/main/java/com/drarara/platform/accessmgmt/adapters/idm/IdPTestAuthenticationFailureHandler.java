/*
 * Records a failed IdP test login, then lets a SimpleUrlAuthenticationFailureHandler send the user
 * to the login error page. The tested IdP name comes from the session attribute written by
 * IdPTestManagementFilter, or otherwise from the last segment of the request path.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.drarara.platform.idm.core.idptest.LoginTestResult;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Logs the failure of an idp test authentication, then delegates to a SimpleUrlAuthenticationFailureHandler.
 */
public class IdPTestAuthenticationFailureHandler implements AuthenticationFailureHandler {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Handles every failure, whether or not an IdP test result was logged first.
	 */
	private final AuthenticationFailureHandler defaultFailureHandler = new SimpleUrlAuthenticationFailureHandler("/login.do?error=true&error_type=FAILURE");

	private final IdmAuthenticationProvider idmAuthenticationProvider;

	public IdPTestAuthenticationFailureHandler(IdmAuthenticationProvider idmAuthenticationProvider) {
		this.idmAuthenticationProvider = Preconditions.checkNotNull(idmAuthenticationProvider);
	}

	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception)
			throws IOException, ServletException {

		logger.debug("report authentication failure ", exception);

		// getSession() creates a session when none exists, so this read never runs on a null
		// session.
		String testedIdp = (String) request.getSession().getAttribute(IdPTestManagementFilter.TESTED_IDP_ATTRIBUTE_NAME);
		// Fallback example: path info "/a/b" gives "b"; with path info "/" the file name is null,
		// so nothing is logged.
		if (testedIdp == null && request.getPathInfo() != null) {
			Path fileName = Paths.get(request.getPathInfo()).getFileName();
			testedIdp = fileName != null ? fileName.toString() : null;
		}
		if (testedIdp != null) {
			// The log entry starts with "Authenticating user: Failed", followed by each non-null
			// message in the exception's cause chain.
			idmAuthenticationProvider.logIdPTestResult(testedIdp, LoginTestResult.startResult().failure(ArrayUtils.addAll(
					new String[]{IdPTestMessages.authenticatingUser(null)},
					IdPTestMessages.exception(exception)
			)));
		}

		defaultFailureHandler.onAuthenticationFailure(request, response, exception);
	}
}
