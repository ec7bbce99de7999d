/*
 * Checks three session pieces against Spring mock servlet objects, with no running host. The
 * request cache must keep only plain page GETs for replay after login. The legacy filter must
 * expose the Spring authentication as a legacy user only while the filter chain runs. The HTTP
 * context synchronizer must mirror the security context between sessions of different HTTP
 * contexts that share one container session id, and must forget every session once it is destroyed
 * after an id change. Each test builds its own cache, filter or synchronizer, so no state passes
 * between tests except the thread's Spring security context, which is cleared in a finally block.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drarara.platform.accessmgmt.adapters.spring.OsgiHttpContextSynchronizer;
import com.drarara.platform.accessmgmt.adapters.spring.XdmSessionRequestCache;
import com.drarara.platform.accessmgmt.legacy.LegacyUserAuthContextIntegrationFilter;
import com.google.common.collect.ImmutableSet;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionEvent;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.ObjectPostProcessor;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;

/**
 * The request cache rules, the legacy security context, and the security context shared between
 * HTTP contexts of one container session.
 */
class SessionsAndContextsTest {

	@Test
	void onlyPageRequestsAreSavedForAfterLogin() {
		// Built with no configuration, so these checks cover the cache's own rules only.
		final XdmSessionRequestCache cache = new XdmSessionRequestCache();
		// A GET for a page, with no Accept or X-Requested-With header, is the one case expected to
		// be saved and read back.
		assertNotNull(saved(cache, request("GET", "/models")));
		final MockHttpServletRequest json = request("GET", "/models");
		// The same URI with a JSON Accept header must not be saved, so API calls are not replayed
		// as pages after login.
		json.addHeader("Accept", "application/json");
		assertNull(saved(cache, json));
		final MockHttpServletRequest xhr = request("GET", "/models");
		xhr.addHeader("X-Requested-With", "XMLHttpRequest");
		assertNull(saved(cache, xhr));
		// Static resources such as the favicon and source maps are not saved, even as GETs.
		assertNull(saved(cache, request("GET", "/app/favicon.ico")));
		assertNull(saved(cache, request("GET", "/app/main.js.map")));
		// Only GETs are saved; a POST to a page URI gives null.
		assertNull(saved(cache, request("POST", "/models")));
	}

	/**
	 * Each request gets a new session of its own, so a null from the cache can only mean that this
	 * request was not saved, never that an earlier one was overwritten.
	 */
	private static MockHttpServletRequest request(String method, String uri) {
		final MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setSession(new MockHttpSession());
		return request;
	}

	/**
	 * Saves and then reads back through the same request and session, so a non-null result shows
	 * that the cache kept the request.
	 */
	private static Object saved(XdmSessionRequestCache cache, MockHttpServletRequest request) {
		final MockHttpServletResponse response = new MockHttpServletResponse();
		cache.saveRequest(request, response);
		return cache.getRequest(request, response);
	}

	@Test
	void legacyContextHoldsTheUserDuringTheRequestOnly() throws Exception {
		final UserAuthHolder seen = new UserAuthHolder();
		final LegacyUserAuthContextIntegrationFilter filter = new LegacyUserAuthContextIntegrationFilter();
		try {
			// The authorities hold ROLE_drararaConnect twice and a PRIV_ authority. The expected
			// roles are just {drararaConnect}, so the ROLE_ prefix is removed, the duplicate
			// collapses and the non-ROLE authority is left out.
			SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
					"ann", null, AuthorityUtils.createAuthorityList("ROLE_drararaConnect", "PRIV_PLATFORM_ADMIN", "ROLE_drararaConnect")));
			// The chain lambda runs inside doFilter, so the capture sees the legacy context while
			// the filter has it set.
			filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), (req, res) -> seen.capture());
			assertEquals("ann", seen.userAuth.getUserName());
			assertEquals(ImmutableSet.of("drararaConnect"), seen.userAuth.getRoles());
			// After doFilter returns, the legacy context of this thread must hold no user again.
			assertNull(com.drarara.mdm.infra.security.SecurityContextHolder.getContext().getUserAuth());

			// An anonymous token must not become a legacy user. Because the capture overwrites the
			// holder, the earlier value "ann" is replaced by null.
			SecurityContextHolder.getContext().setAuthentication(
					new AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
			filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), (req, res) -> seen.capture());
			assertNull(seen.userAuth);
		} finally {
			// Clears the Spring context of this thread so its authentication cannot leak into
			// other tests run on the same thread.
			SecurityContextHolder.clearContext();
		}
	}

	/**
	 * A lambda cannot assign a local variable, so the value seen inside the chain is kept in this
	 * mutable holder.
	 */
	private static final class UserAuthHolder {
		private com.drarara.mdm.infra.security.UserAuth userAuth;

		void capture() {
			userAuth = com.drarara.mdm.infra.security.SecurityContextHolder.getContext().getUserAuth();
		}
	}

	@Test
	void securityContextStoredInOneHttpContextIsFoundInAnother() {
		final OsgiHttpContextSynchronizer synchronizer = new OsgiHttpContextSynchronizer();
		// Both sessions share container id container-1 but sit in the HTTP contexts first and
		// second, so the synchronizer treats them as one container session.
		final MockHttpSession first = session("first", "container-1");
		final MockHttpSession second = session("second", "container-1");
		synchronizer.sessionCreated(new HttpSessionEvent(first));
		synchronizer.sessionCreated(new HttpSessionEvent(second));
		final SecurityContext context = new SecurityContextImpl(UsernamePasswordAuthenticationToken.authenticated("ann", null, null));
		final String key = HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY;
		// The attribute name in the first context is "equinox.http.first" followed by the Spring
		// key. The second session is expected to get the same instance under the bare key, so the
		// context prefix is stripped when the value is copied across.
		synchronizer.attributeAdded(new HttpSessionBindingEvent(first, "equinox.http.first" + key, context));
		assertSame(context, second.getAttribute(key));

		// The third session is never reported through sessionCreated. The repository still finds
		// the context, so the lookup goes by container id rather than by registered session.
		final MockHttpSession third = session("third", "container-1");
		final MockHttpServletRequest request = new MockHttpServletRequest(third.getServletContext());
		request.setSession(third);
		// An HttpSecurity with identity post-processors and no shared objects exists only because
		// getSecurityContextRepository takes one as its argument.
		final SecurityContextRepository repository = synchronizer.getSecurityContextRepository(
				new HttpSecurity(ObjectPostProcessor.identity(), new AuthenticationManagerBuilder(ObjectPostProcessor.identity()), Map.of()));
		// The authentications are compared rather than the contexts, since the loaded context need
		// not be the stored instance.
		assertSame(context.getAuthentication(), repository.loadDeferredContext(request).get().getAuthentication());

		// Removing the attribute in the first context must also remove the mirrored copy in the
		// second.
		synchronizer.attributeRemoved(new HttpSessionBindingEvent(first, "equinox.http.first" + key, context));
		assertNull(second.getAttribute(key));
	}

	@Test
	void sessionDestroyedInEveryContextAfterAnIdChangeIsForgottenUnderEachId() throws Exception {
		final OsgiHttpContextSynchronizer synchronizer = new OsgiHttpContextSynchronizer();
		synchronizer.sessionCreated(new HttpSessionEvent(session("first", "container-1")));
		synchronizer.sessionCreated(new HttpSessionEvent(session("second", "container-1")));
		// The event session carries the new id container-2 and the second argument carries the old
		// id. The second session is later destroyed under container-2 although it was created
		// under container-1, so an id change applies to every context of that container session.
		synchronizer.sessionIdChanged(new HttpSessionEvent(session("first", "container-2")), "container-1");
		synchronizer.sessionDestroyed(new HttpSessionEvent(session("first", "container-2")));
		synchronizer.sessionDestroyed(new HttpSessionEvent(session("second", "container-2")));
		// Reads the three private maps by reflection, so renaming any of these fields breaks this
		// test. The field name is passed as the failure message.
		for (String field : new String[]{"sessionAttributes", "containerToWhiteboardSession", "sessionIdMapping"}) {
			final Field map = OsgiHttpContextSynchronizer.class.getDeclaredField(field);
			map.setAccessible(true);
			assertEquals(Map.of(), map.get(synchronizer), field);
		}
	}

	/**
	 * A session of the container session of this id seen in the HTTP context of this name.
	 */
	private static MockHttpSession session(String httpContext, String id) {
		final MockServletContext servletContext = new MockServletContext();
		// The servlet context name serves as the HTTP context name; it is the "first" in the
		// "equinox.http.first" attribute prefix used above.
		servletContext.setServletContextName(httpContext);
		return new MockHttpSession(servletContext, id);
	}
}
