/*
 * Narrows which requests Spring Security's session request cache saves for replay after login. The
 * constructor replaces the inherited matcher with one built by createDefaultSavedRequestMatcher.
 * That matcher is an AND of negated matchers that skip favicons, AJAX calls, JSON, multipart and
 * event-stream requests, source maps and .properties files. Unless the CSRF-disabling system
 * property is set, saving is further limited to GET requests.
 */
package com.drarara.platform.accessmgmt.adapters.spring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.accept.HeaderContentNegotiationStrategy;

public class XdmSessionRequestCache extends HttpSessionRequestCache {

	public XdmSessionRequestCache() {
		super();
		setRequestMatcher(createDefaultSavedRequestMatcher());
	}

	/**
	 * Same as {@link HttpSessionRequestCache}, plus JSON, XHR, MULTIPART and TEXT_EVENT_STREAM were included,
	 * so we can avoid caching that.
	 * 
	 * @return the matcher consulted prior to storing the request in the cache.
	 */
	private RequestMatcher createDefaultSavedRequestMatcher() {
		RequestMatcher notFavIcon = new NegatedRequestMatcher(
				PathPatternRequestMatcher.withDefaults().matcher("/**/*favicon.*"));

		RequestMatcher notXRequestedWith = new NegatedRequestMatcher(
				new RequestHeaderRequestMatcher("X-Requested-With", "XMLHttpRequest"));

		// Boolean.getBoolean reads a JVM system property and is true only for the text "true" in
		// any case, so a missing or other value leaves CSRF treated as enabled and adds the
		// GET-only rule.
		boolean isCsrfEnabled = !Boolean
				.getBoolean("com.drarara.xdm.disabledCsrfValidation");

		List<RequestMatcher> matchers;
		
		if(isCsrfEnabled) {
			// With CSRF protection enabled, only GET requests are saved
			RequestMatcher getRequests = PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.GET, "/**");
			matchers = new ArrayList<>(Arrays.asList(getRequests));
			
		}
		else {
			matchers = new ArrayList<>();
		}
		
		matchers.addAll(Arrays.asList(
				notFavIcon,
				notMatchingMediaType(MediaType.APPLICATION_JSON),
				notXRequestedWith,
				notMatchingMediaType(MediaType.MULTIPART_FORM_DATA),
				notMatchingMediaType(MediaType.TEXT_EVENT_STREAM)
				));

		RequestMatcher notJsMap = new NegatedRequestMatcher(
                   PathPatternRequestMatcher.withDefaults().matcher("/**/*.js.map"));

		RequestMatcher notProperties = new NegatedRequestMatcher(
                   PathPatternRequestMatcher.withDefaults().matcher("/**/*.properties"));

		matchers.add(notJsMap);
		matchers.add(notProperties);

		// Every matcher must match for a request to be saved: a GET with Accept text/html passes,
		// while a GET with Accept application/json is rejected by the negated JSON matcher.
		return new AndRequestMatcher(matchers);
	}

	private RequestMatcher notMatchingMediaType(MediaType mediaType) {
		ContentNegotiationStrategy contentNegotiationStrategy = new HeaderContentNegotiationStrategy();
		MediaTypeRequestMatcher mediaRequest = new MediaTypeRequestMatcher(contentNegotiationStrategy, mediaType);
		mediaRequest.setIgnoredMediaTypes(Collections.singleton(MediaType.ALL));

		return new NegatedRequestMatcher(mediaRequest);
	}
}
