/*
 * Logs a successful IdP test for OIDC logins, then lets the parent handler finish the response.
 * The result is logged only when the session's tested IdP equals the token's registration ID. The
 * logged steps cover the connection, the user name, the claims, the mapped roles and the platform
 * privileges, all taken from the token.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.drarara.platform.idm.core.idptest.LoginTestResult;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.web.savedrequest.RequestCache;

/**
 * After an OIDC login, records the success of the IdP test running in the session for that IdP,
 * then goes on as {@link IdmAuthenticationSuccessHandler}.
 */
public class IdpTestAuthenticationSuccessHandler extends IdmAuthenticationSuccessHandler {

	private final IdmAuthenticationProvider idmAuthenticationProvider;

	public IdpTestAuthenticationSuccessHandler(IdmAuthenticationProvider idmAuthenticationProvider, RequestCache requestCache) {
		super(requestCache);
		this.idmAuthenticationProvider = Preconditions.checkNotNull(idmAuthenticationProvider);
	}

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
			throws IOException, ServletException {
		// getSession(false) creates no session; without one, the tested IdP stays null and nothing
		// is logged.
		final HttpSession session = request.getSession(false);
		final Object testedIdp = session != null ? session.getAttribute(IdPTestManagementFilter.TESTED_IDP_ATTRIBUTE_NAME) : null;
		// The tested IdP is compared with equals on the registration ID. A null or non-matching
		// tested IdP, or an authentication that is not an OAuth2 token, logs nothing.
		if (authentication instanceof OAuth2AuthenticationToken token
				&& token.getAuthorizedClientRegistrationId().equals(testedIdp)) {
			idmAuthenticationProvider.logIdPTestResult(token.getAuthorizedClientRegistrationId(), LoginTestResult.startResult().success(
					IdPTestMessages.connectToIdP(true),
					IdPTestMessages.authenticatingUser(token.getName()),
					IdPTestMessages.oidcResponseAttributes(token.getPrincipal().getAttributes()),
					IdPTestMessages.mappedRoles(SpringSecurityAuthenticationProcessor.extractRoles(token.getAuthorities())),
					IdPTestMessages.platformPrivileges(SpringSecurityAuthenticationProcessor.extractPrivs(token.getAuthorities()))));
		}
		// Always reached, so the response proceeds whether or not a test result was logged.
		super.onAuthenticationSuccess(request, response, authentication);
	}
}
