/*
 * Drives form login against the internal IdP with the unchanged example settings: the redirect to
 * login, the return to the saved page, logout, and the failure redirect for a wrong password. The
 * launcher is shared across the class, but each test uses a fresh browser, so no cookies or
 * session carry over.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Launcher;

/**
 * Form login against the internal IdP, through the launcher's real wiring.
 */
class InternalFormLoginTest {
	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = HostTestSupport.start(settings -> { });
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	@Test
	void signsInReturnsToSavedPageAndSignsOut() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		final HttpResponse<String> page = browser.get("/discovery/home", "Accept", "text/html");
		assertEquals(302, page.statusCode());
		// The unauthenticated HTML request is sent to the login page, and the next assertion shows
		// it was saved as the page to return to.
		assertTrue(page.headers().firstValue("Location").orElseThrow().endsWith("/login.do"));

		final HttpResponse<String> login = browser.login("admin", "admin-pw");
		assertTrue(login.headers().firstValue("Location").orElseThrow().contains("/discovery/home"));
		final String body = browser.get("/discovery/home").body();
		assertTrue(body.contains("User: admin"), body);
		// The page echoes the session's user and roles, and the roles list is compared whole, so
		// any change in the role mapping shows up here.
		assertTrue(body.contains("Roles: [drararaAdmin, drararaConnect]"), body);

		// Logout redirects to the signed-out page, and the protected page redirects again
		// afterwards, showing the session no longer grants it.
		assertEquals("/logout.do", browser.get("/logout").headers().firstValue("Location").orElseThrow());
		assertTrue(browser.get("/logout.do").body().contains("You are signed out."));
		assertEquals(302, browser.get("/discovery/home", "Accept", "text/html").statusCode());
	}

	@Test
	void wrongPasswordComesBackWithTheFailureText() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		final HttpResponse<String> login = browser.login("admin", "wrong");
		final String location = login.headers().firstValue("Location").orElseThrow();
		assertEquals("/login.do?error=true&error_type=FAILURE", location);
		assertTrue(browser.get(location).body().contains("The user name or password is incorrect."));
	}
}
