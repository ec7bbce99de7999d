package com.drarara.platform.accessmgmt.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.function.Supplier;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.csrf.CsrfTokenRequestHandler;
import org.springframework.security.web.csrf.XorCsrfTokenRequestAttributeHandler;
import org.springframework.util.StringUtils;

/**
 * CSRF token handling for the single-page front end, which sends back the raw value of the
 * XSRF-TOKEN cookie in a header, while forms send the masked value of the request attribute.
 */
public final class CsrfTokenRequestHandlerProvider {

	private CsrfTokenRequestHandlerProvider() {
	}

	public static CsrfTokenRequestHandler newCsrfTokenRequestHandler() {
		final CsrfTokenRequestHandler plain = new CsrfTokenRequestAttributeHandler();
		final CsrfTokenRequestHandler xor = new XorCsrfTokenRequestAttributeHandler();
		return new CsrfTokenRequestHandler() {
			@Override
			public void handle(HttpServletRequest request, HttpServletResponse response, Supplier<CsrfToken> csrfToken) {
				xor.handle(request, response, csrfToken);
			}

			@Override
			public String resolveCsrfTokenValue(HttpServletRequest request, CsrfToken csrfToken) {
				return (StringUtils.hasText(request.getHeader(csrfToken.getHeaderName())) ? plain : xor)
						.resolveCsrfTokenValue(request, csrfToken);
			}
		};
	}
}
