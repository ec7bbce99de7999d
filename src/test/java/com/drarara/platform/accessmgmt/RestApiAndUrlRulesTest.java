/*
 * Covers how REST and internal API calls authenticate by API key, setup token or Basic
 * credentials, and how their failures return JSON with 401. It also covers the page rules:
 * refusals, error pages, the JSON redirect for unauthenticated app-builder calls, CSRF on posts,
 * and no CORS headers without a CORS setting. It runs against the unchanged example settings.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Launcher;

/**
 * REST API authentication and the URL rules of WebSecurityConfig, through the launcher.
 */
class RestApiAndUrlRulesTest {
	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = HostTestSupport.start(settings -> { });
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	/**
	 * A new browser has no cookies, so each header-authenticated call stands on its own.
	 */
	private static HostTestSupport.Browser browser() {
		return new HostTestSupport.Browser(launcher);
	}

	@Test
	void restCallsSignInByApiKeySetupTokenOrBasicAndFailWithJson() throws Exception {
		final HttpResponse<String> key = browser().get("/api/rest/models", "API-Key", "robot-key");
		assertTrue(key.body().contains("User: robot"), key.body());
		// The setup token header signs in with the setup role alone.
		assertTrue(browser().get("/api/rest/models", "SetupToken", "setup-token-123").body().contains("Roles: [drararaSetup]"));
		// Basic credentials are the user name and password joined by a colon, then Base64-encoded.
		final String basic = "Basic " + Base64.getEncoder().encodeToString("steward:steward-pw".getBytes());
		assertTrue(browser().get("/api/rest/models", "Authorization", basic).body().contains("User: steward"));

		final HttpResponse<String> expired = browser().get("/api/rest/models", "API-Key", "old-robot-key");
		// Expired and unknown keys both get 401 and are told apart only by the JSON message. A
		// wrong setup token, a bad Basic password and a call without credentials also get 401.
		assertEquals(401, expired.statusCode());
		assertTrue(expired.body().startsWith("{\"message\": \"Expired API Key"), expired.body());
		final HttpResponse<String> unknown = browser().get("/api/rest/models", "API-Key", "no-such-key");
		assertEquals(401, unknown.statusCode());
		assertTrue(unknown.body().startsWith("{\"message\": \"Unable to authenticate"), unknown.body());
		assertEquals(401, browser().get("/api/rest/models", "SetupToken", "wrong").statusCode());
		final HttpResponse<String> badPassword = browser().get("/api/rest/models", "Authorization", "Basic " + Base64.getEncoder().encodeToString("steward:bad".getBytes()));
		assertEquals(401, badPassword.statusCode());
		assertTrue(badPassword.body().startsWith("{\"message\": "), badPassword.body());
		assertEquals(401, browser().get("/api/rest/models").statusCode());

		// The liveness probe answers without any credentials and reports no user.
		assertTrue(browser().get("/api/rest/probes/live").body().contains("User: null"));
	}

	@Test
	void internalApisTakeTheSameHeadersUnlessTheSessionIsSignedIn() throws Exception {
		assertEquals(401, browser().get("/api/internal-datahub-manager/jobs", "API-Key", "no-such-key").statusCode());
		// Internal APIs accept the same key header as REST calls and refuse an unknown key.
		assertTrue(browser().get("/api/internal-datahub-manager/jobs", "API-Key", "robot-key").body().contains("User: robot"));

		final HostTestSupport.Browser signedIn = browser();
		signedIn.login("admin", "admin-pw");
		// Once the session is signed in, the bad key header is ignored and the session's user is
		// used.
		assertTrue(signedIn.get("/api/internal-datahub-manager/jobs", "API-Key", "no-such-key").body().contains("User: admin"));
	}

	@Test
	void pagesFollowTheRoleAndPrivilegeRules() throws Exception {
		final HostTestSupport.Browser steward = browser();
		steward.login("steward", "steward-pw");
		assertTrue(steward.get("/discovery/catalog").body().contains("User: steward"));
		// The steward can view the catalog but is refused with 403 on the builder and on setup.
		assertEquals(403, steward.get("/dashboard-builder/new").statusCode());
		assertEquals(403, steward.get("/setup").statusCode());

		final HostTestSupport.Browser viewer = browser();
		viewer.login("viewer", "viewer-pw");
		final HttpResponse<String> denied = viewer.get("/discovery/catalog");
		assertEquals(403, denied.statusCode());
		// A refused page renders the 403 text together with a logout link.
		assertTrue(denied.body().contains("403 Forbidden") && denied.body().contains("You do not have the privileges to see this page."), denied.body());
		assertTrue(denied.body().contains("href=\"/logout\""), denied.body());
		// An unknown page gets its own 404 page rather than the refusal page.
		final HttpResponse<String> missing = viewer.get("/missing.jsp");
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().contains("This page does not exist."), missing.body());
	}

	@Test
	void unauthenticatedRapCallsGetTheRedirectJson() throws Exception {
		// An app-builder call sent as JSON gets 200 with a body redirecting to the signed-out
		// page. An HTML request gets a 302 instead, and since these settings do not trust
		// forwarded headers, its Location stays on the loopback origin.
		final HttpResponse<String> rap = browser().get("/app-builder", "Content-Type", "application/json");
		assertEquals(200, rap.statusCode());
		assertEquals("{ \"head\": { \"redirect\": \"/logout.do\" }, \"operations\": [] }", rap.body());
		final HttpResponse<String> page = browser().get("/app-builder", "Accept", "text/html", "X-Forwarded-Host", "portal.example");
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").orElseThrow().startsWith("http://127.0.0.1:"));
	}

	@Test
	void postsNeedTheCsrfTokenOfTheCookieAndNoCorsHeadersAreSent() throws Exception {
		final HostTestSupport.Browser admin = browser();
		admin.login("admin", "admin-pw");
		final HttpResponse<String> page = admin.get("/models", "Origin", "http://app.example");
		// The token is the cookie's raw value: substring from 11 skips "XSRF-TOKEN=" and stops at
		// the first ";" of the cookie's attributes.
		final String token = page.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("XSRF-TOKEN="))
				.map(c -> c.substring(11, c.indexOf(';'))).findFirst().orElseThrow();
		// Without a CORS setting, a request with an Origin header gets no allow-origin header
		// back.
		assertFalse(page.headers().firstValue("Access-Control-Allow-Origin").isPresent());
		// A post without a token is refused, while the raw cookie value sent in the X-XSRF-TOKEN
		// header is accepted unmasked.
		assertEquals(403, admin.post("/models", "name=x").statusCode());
		assertTrue(admin.post("/models", "name=x", "X-XSRF-TOKEN", token).body().contains("User: admin"));
	}
}
