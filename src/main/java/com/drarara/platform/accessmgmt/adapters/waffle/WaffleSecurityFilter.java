/*
 * Runs Waffle's Windows Negotiate authentication only on the /waffle path and feeds its result
 * into the platform's identity management. doFilter passes other requests straight down the chain.
 * On matching requests it requires a Windows host and delegates to NegotiateSecurityFilter, which
 * calls the overridden setAuthentication on success. That step finds the configured Waffle IdP,
 * maps the Windows roles through IdmAuthenticationProvider, runs PostAuthenticateAction and stores
 * an ExternalIdPAuthenticationToken. When the session names an IdP under test, success and failure
 * paths both record a LoginTestResult before any error is rethrown.
 */
package com.drarara.platform.accessmgmt.adapters.waffle;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.platform.accessmgmt.adapters.idm.IdPTestManagementFilter;
import com.drarara.platform.accessmgmt.adapters.idm.IdPTestMessages;
import com.drarara.platform.accessmgmt.adapters.idm.IdmAuthenticationProvider;
import com.drarara.platform.accessmgmt.adapters.idm.LoginLimitService;
import com.drarara.platform.accessmgmt.adapters.idm.SpringSecurityAuthenticationProcessor;
import com.drarara.platform.accessmgmt.adapters.idm.WindowsRequiredException;
import com.drarara.platform.accessmgmt.adapters.spring.PostAuthenticateAction;
import com.drarara.platform.idm.adapter.idp.ExternalIdPAuthenticationToken;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.drarara.platform.idm.service.login.data.IdPSettingsData;
import com.drarara.platform.idm.service.login.data.IdPType;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

import waffle.spring.FqnGrantedAuthorityFactory;
import waffle.spring.NegotiateSecurityFilter;

public class WaffleSecurityFilter extends NegotiateSecurityFilter {
	public static final String WAFFLE_PATH = "/waffle";

	private final RequestMatcher requiresAuthenticationRequestMatcher;
	private final IdmAuthenticationProvider idmAuthenticationProvider;
	private final IdentityManagementQueryService identityManagementQueryService;
	private final PostAuthenticateAction postAuthenticateAction = new PostAuthenticateAction();

	public WaffleSecurityFilter(IdentityManagementQueryService identityManagementQueryService,
			UserLoginApplicationService userLoginApplicationService, LoginLimitService loginLimitService) {
		super();

		// Authorities built from Waffle's Windows groups get the ROLE_ prefix, without
		// upper-casing.
		setGrantedAuthorityFactory(new FqnGrantedAuthorityFactory("ROLE_", false));
		this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);
		this.idmAuthenticationProvider = new IdmAuthenticationProvider(Preconditions.checkNotNull(userLoginApplicationService),
				loginLimitService);

		// Only the single path /waffle triggers Negotiate; every other path bypasses this filter's
		// logic.
		this.requiresAuthenticationRequestMatcher = PathPatternRequestMatcher.withDefaults().matcher(WAFFLE_PATH);
	}

	private boolean requiresAuthentication(HttpServletRequest httpRequest) {
		if (this.requiresAuthenticationRequestMatcher.matches(httpRequest)) {
			return true;
		}

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("Did not match request to " + this.requiresAuthenticationRequestMatcher);
		}

		return false;
	}

	@Override
	public void doFilter(ServletRequest sreq, ServletResponse sres, FilterChain chain)
			throws IOException, ServletException {
		if (!requiresAuthentication((HttpServletRequest) sreq)) {
			chain.doFilter(sreq, sres);
			return;
		}

		try {
			// Negotiate relies on Windows-only APIs, so on other hosts WindowsRequiredException is
			// raised and reaches handleThrowable like any other failure.
			if (!SystemUtils.IS_OS_WINDOWS) {
				throw new WindowsRequiredException();
			}
			super.doFilter(sreq, sres, chain);
		} catch (Throwable t) {
			handleThrowable(t, (HttpServletRequest) sreq);
		}
	}

	private void handleThrowable(Throwable throwable, HttpServletRequest httpServletRequest) throws ServletException {

		// getSession() creates a session when none exists, so this lookup never runs on a null
		// session.
		String testedIdp = (String) httpServletRequest.getSession()
				.getAttribute(IdPTestManagementFilter.TESTED_IDP_ATTRIBUTE_NAME);

		if (testedIdp != null) {
			LoginTestResult testResult = LoginTestResult.startResult();

			if (throwable instanceof WindowsRequiredException) {
				idmAuthenticationProvider.logIdPTestResult(testedIdp,
						testResult.failure(throwable.getMessage()));

			} else {
				// Report a generic message for unexpected errors
				idmAuthenticationProvider.logIdPTestResult(testedIdp,
						testResult.failure(IdPTestMessages.unexpected(throwable)));
			}
		}

		// The throwable is always rethrown wrapped in ServletException, whether or not a test
		// result was logged, so no failure is swallowed.
		throw new ServletException(throwable);
	}

	private String findWaffleIdp() {
		// Returns the first WAFFLE entry in the map's iteration order, so with several Waffle IdPs
		// configured the winner depends on that order.
		Set<Map.Entry<String, IdPSettingsData>> entries = identityManagementQueryService.authenticationConfigData()
				.idPSettingsByIdPName().entrySet();

		for (Map.Entry<String, IdPSettingsData> entry : entries) {
			if (entry.getValue().idPType() == IdPType.WAFFLE) {
				return entry.getKey();
			}
		}

		throw new IllegalStateException("Waffle SSO is expected but not found in configuration");
	}

	@Override
	protected boolean setAuthentication(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) {
		String testedIdp = (String) request.getSession()
				.getAttribute(IdPTestManagementFilter.TESTED_IDP_ATTRIBUTE_NAME);

		LoginTestResult testResult = LoginTestResult.startResult();

		try {

			Set<String> roles = SpringSecurityAuthenticationProcessor.extractRoles(authentication.getAuthorities());
			// Waffle logins carry an empty profile, and the same empty map is both shown in the
			// test report and passed to postAuthenticate.
			ImmutableMap<ProfileProperty, Object> profile = ImmutableMap.of();
			if (testedIdp != null) {
				testResult = testResult.progress(
						IdPTestMessages.connectToIdP(true),
						IdPTestMessages.authenticatingUser(authentication.getName()),
						IdPTestMessages.rolesFromIdP(roles),
						IdPTestMessages.profile(profile));
			}

			String idpName = findWaffleIdp();

			// postAuthenticate maps the IdP roles to platform authorities, and its result is
			// copied into a HashSet that is both reported and placed in the token.
			Set<GrantedAuthority> mappedAuthorities = new HashSet<>(
					idmAuthenticationProvider.postAuthenticate(
							idpName,
							authentication.getName(),
							request.getLocale(),
							roles,
							profile));

			if (testedIdp != null) {
				testResult = testResult.success(
						IdPTestMessages.mappedRoles(
								SpringSecurityAuthenticationProcessor.extractRoles(mappedAuthorities)),
						IdPTestMessages.platformPrivileges(SpringSecurityAuthenticationProcessor.extractPrivs(mappedAuthorities)));
			}

			postAuthenticateAction.postAuthenticate(request, authentication);

			// The stored token swaps Waffle's authorities for the mapped ones and records the
			// Waffle IdP name, while keeping Waffle's principal.
			return super.setAuthentication(request, response, new ExternalIdPAuthenticationToken(authentication.getPrincipal(), mappedAuthorities, idpName));
			
		} catch (Exception e) {
			testResult = testResult.failure(IdPTestMessages.unexpected(e));
			throw new IllegalStateException(e);
		} finally {
			if (testedIdp != null) {
				idmAuthenticationProvider.logIdPTestResult(testedIdp, testResult);
			}
		}
	}
}
