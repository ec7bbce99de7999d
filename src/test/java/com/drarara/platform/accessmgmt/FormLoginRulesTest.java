/*
 * Exercises login limiting per client address, the forced password-change redirect, and
 * forwarded-header and CORS handling. The launcher's settings trust forwarded headers, allow two
 * CORS origins and keep only the internal IdP. All tests share one launcher that is started once.
 * The limit test's failures count against one forwarded address, which the other tests never send.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.util.UriComponentsBuilder;

import standin.host.Launcher;

/**
 * Login limits, the password change step, forwarded headers and CORS, through a launcher that
 * trusts X-Forwarded headers and allows two CORS origins. The internal IdP is the only form IdP:
 * the limit refusal is the internal IdP's, and a form IdP tried after it would answer last.
 */
class FormLoginRulesTest {
	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = HostTestSupport.start(settings -> {
			((ObjectNode) settings.get("systemProperties"))
					.put("ALLOW_X_FORWARDED_HEADERS", "true")
					.put("corsAllowOrigins", "http://app.example, http://other.example");
			((ObjectNode) settings.get("idps")).retain("internal");
		});
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
		// The launcher's settings put these into the JVM's system properties, so they are cleared
		// after the launcher closes to keep later test classes from seeing them.
		System.clearProperty("corsAllowOrigins");
		System.clearProperty("ALLOW_X_FORWARDED_HEADERS");
	}

	@Test
	void tooManyFailuresFromOneAddressBlockItOnly() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		// Three wrong passwords from one forwarded address reach the limit, so the fourth attempt
		// is refused with the LIMIT type even with the right password. Another address still signs
		// in, which shows the count is kept per address.
		for (int i = 0; i < 3; i++) {
			assertEquals("/login.do?error=true&error_type=FAILURE", location(browser.login("admin", "wrong", "X-Forwarded-For", "192.0.2.7")));
		}
		assertEquals("/login.do?error=true&error_type=LIMIT", location(browser.login("admin", "admin-pw", "X-Forwarded-For", "192.0.2.7")));
		assertTrue(browser.get("/login.do?error=true&error_type=LIMIT").body().contains("Too many failed attempts."));
		assertEquals("/", location(browser.login("admin", "admin-pw", "X-Forwarded-For", "192.0.2.8")));
	}

	@Test
	void flaggedUserIsSentToChangeItsPasswordWithTheSavedPage() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		// This HTML page and its query become the saved request. The flagged user's login then
		// redirects to the password-change page and carries that request, URL-encoded, in lp.
		browser.get("/models?view=grid&sort=name", "Accept", "text/html");
		final String location = location(browser.login("newbie", "newbie-pw"));
		assertTrue(location.startsWith("/change-password?lp="), location);
		final String lp = UriComponentsBuilder.fromUriString(location).build().getQueryParams().getFirst("lp");
		// Decoding lp gives this server's origin, the saved path and query, and "&continue"
		// appended to them.
		assertEquals("http://127.0.0.1:" + launcher.port() + "/models?view=grid&sort=name&continue", URLDecoder.decode(lp, StandardCharsets.UTF_8));
	}

	@Test
	void forwardedHostAndCorsOriginAreHonoured() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		// With a forwarded host and protocol, the login redirect is built from them rather than
		// from the loopback origin, so location leaves it whole.
		final HttpResponse<String> page = browser.get("/models", "Accept", "text/html",
				"X-Forwarded-Host", "portal.example", "X-Forwarded-Proto", "https");
		assertEquals("https://portal.example/login.do", location(page));
		final HttpResponse<String> cors = browser.get("/api/rest/probes/live", "Origin", "http://other.example");
		assertEquals("http://other.example", cors.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
		// The second allowed origin is echoed back, while an origin outside the list is refused
		// outright with 403.
		assertEquals(403, browser.get("/api/rest/probes/live", "Origin", "http://evil.example").statusCode());
	}

	/**
	 * Trusting forwarded headers, redirects are absolute: the location without this server's origin.
	 */
	private static String location(HttpResponse<String> response) {
		// Only the loopback prefix is removed, so a redirect built from forwarded headers keeps
		// its own origin.
		return response.headers().firstValue("Location").orElseThrow().replace("http://127.0.0.1:" + launcher.port(), "");
	}
}
