/*
 * Starts one host for the whole class with the platform setting idmSetupRequired set to true. It
 * then checks that the login page asks for the setup token, that only that token signs in, by form
 * or by the SetupToken header, and that the user it gives is DRARARA_SETUP with the role
 * drararaSetup. It also checks that Basic credentials get 401 while an API key still signs in. The
 * second test removes the SetupToken system property and restores it afterwards, because the other
 * test depends on its value.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Launcher;

/**
 * While the platform manager says IDM setup is required, only the setup token signs in.
 */
class SetupModeTest {
	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		// The settings are changed before the host starts, so setup mode is in force from the
		// first request.
		launcher = HostTestSupport.start(settings -> ((ObjectNode) settings.get("platform")).put("idmSetupRequired", true));
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	@Test
	void setupTokenSignsInByFormAndHeaderWithTheSetupRole() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		final String page = browser.get("/login.do").body();
		assertTrue(page.contains("The platform is not set up yet. Sign in with the setup token") && page.contains("Setup token"), page);
		// A wrong token is rejected, and so is the admin's valid password: in setup mode the form
		// accepts only the setup token as the password.
		assertEquals("/login.do?error=true&error_type=FAILURE", browser.login("", "wrong").headers().firstValue("Location").orElseThrow());
		assertEquals("/login.do?error=true&error_type=FAILURE", browser.login("admin", "admin-pw").headers().firstValue("Location").orElseThrow());

		// The username is empty and the token goes in the password field. The same Browser then
		// fetches /setup, so the page is expected to show the signed-in setup user.
		browser.login("", "setup-token-123");
		final String setup = browser.get("/setup").body();
		assertTrue(setup.contains("User: DRARARA_SETUP") && setup.contains("Roles: [drararaSetup]"), setup);

		// A second Browser holds no session from the form login, so each request here must
		// authenticate by its own header.
		final HostTestSupport.Browser rest = new HostTestSupport.Browser(launcher);
		assertTrue(rest.get("/api/rest/admin/repository", "SetupToken", "setup-token-123").body().contains("Roles: [drararaSetup]"));
		final String basic = "Basic " + Base64.getEncoder().encodeToString("admin:admin-pw".getBytes());
		// Basic authentication with valid admin credentials gives 401, while the API key on the
		// next line still signs in as robot.
		assertEquals(401, rest.get("/api/rest/models", "Authorization", basic).statusCode());
		assertTrue(rest.get("/api/rest/models", "API-Key", "robot-key").body().contains("User: robot"));
	}

	@Test
	void loginPageSaysWhenNoSetupTokenIsConfigured() throws Exception {
		// The page reflects the cleared property, so the property is read when the page is
		// rendered, not at startup. The finally block restores the value the other test uses,
		// whatever the test order.
		System.clearProperty("SetupToken");
		try {
			final String page = new HostTestSupport.Browser(launcher).get("/login.do").body();
			assertTrue(page.contains("no setup token is configured"), page);
			assertFalse(page.contains("<form"), page);
		} finally {
			System.setProperty("SetupToken", "setup-token-123");
		}
	}
}
