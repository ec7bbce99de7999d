package com.drarara.platform.accessmgmt.adapters.idm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Locale;

import org.springframework.security.authentication.AuthenticationDetailsSource;

/**
 * Builds the {@link IdmDetails} of a request: the IdP under test stored in the session (no session
 * is created), the request's locale and the caller's IP address.
 */
public class IdmAuthenticationDetailSource implements AuthenticationDetailsSource<HttpServletRequest, IdmDetails> {

	@Override
	public IdmDetails buildDetails(HttpServletRequest request) {
		final HttpSession session = request.getSession(false);
		final String idpName = session != null ? (String) session.getAttribute(IdPTestManagementFilter.TESTED_IDP_ATTRIBUTE_NAME) : null;
		return new Details(idpName, request.getLocale(), request.getRemoteAddr());
	}

	private record Details(String getIdPName, Locale getLocale, String getIpAddress) implements IdmDetails {
	}
}
