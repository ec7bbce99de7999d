/*
 * After a successful login, runs PostAuthenticateAction on the request and authentication. It then
 * hands over to SavedRequestAwareAuthenticationSuccessHandler, which redirects to the saved
 * request or to its default target.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.drarara.platform.accessmgmt.adapters.spring.PostAuthenticateAction;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.RequestCache;

/**
 * A wrapper of saved request aware authentication success handler that intercepts successful authentication triggers.
 *
 */
public class IdmAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

	private SavedRequestAwareAuthenticationSuccessHandler defaultSuccessHandler = new SavedRequestAwareAuthenticationSuccessHandler();

	private final PostAuthenticateAction postAuthenticateAction = new PostAuthenticateAction();

	public IdmAuthenticationSuccessHandler(RequestCache requestCache) {
		// A null cache leaves the handler's own default request cache in place.
		if(requestCache != null) {
			defaultSuccessHandler.setRequestCache(requestCache);
		}
	}

	@Override
	public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response, final Authentication authentication) throws IOException, ServletException {
		// Runs before the delegate writes the redirect response.
		this.postAuthenticateAction.postAuthenticate(request, authentication);
		this.defaultSuccessHandler.onAuthenticationSuccess(request, response, authentication);
	}
}
