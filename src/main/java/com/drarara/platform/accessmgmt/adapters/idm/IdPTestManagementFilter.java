/*
 * Records which IdP is under test. On requests matching "/welcome" that have a non-empty idp
 * parameter, it stores the HTML-escaped name in the session, where
 * IdPTestAuthenticationFailureHandler reads it later. Every request, matching or not, continues
 * down the filter chain.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Strings;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.HtmlUtils;

/**
 * Servlet filter storing the name of the tested idp in session.
 */
public class IdPTestManagementFilter extends GenericFilterBean {

	public static final String TESTED_IDP_ATTRIBUTE_NAME = "IdpTestManagementFilter.testedIdp";
	private final RequestMatcher filterRequestMatcher = PathPatternRequestMatcher.withDefaults().matcher("/welcome");

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		if (filterRequestMatcher.matches((HttpServletRequest)request)
		) {
			String testedIdp = request.getParameter("idp");
			if (!Strings.isNullOrEmpty(testedIdp)) {
				// Escaping turns a value such as "a<b" into "a&lt;b", and that escaped form is
				// what later logging uses as the IdP name.
				testedIdp = HtmlUtils.htmlEscape(testedIdp);
				HttpSession session = ((HttpServletRequest) request).getSession(true); // last redirect comes runtime welcome page, we need to store the IdP name in session.
				session.setAttribute(IdPTestManagementFilter.TESTED_IDP_ATTRIBUTE_NAME, testedIdp);
			}
		}
		chain.doFilter(request, response);
	}
}
