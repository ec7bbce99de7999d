/*
 * Starts one host whose IdPs are reduced to the internal one plus a Windows IdP and two OIDC IdPs,
 * with only internal, win and partner made available. It checks the login page's form, SSO
 * buttons, HTML escaping and branding image, and how ?idp= limits the page to the tested IdP. It
 * also checks that, without a Windows host, both the /waffle endpoint and form login fail with
 * 500, and that the IdP test records these failures only after an IdP test for win has been
 * started. Recorded results are read from the login application service through the launcher's
 * component lookup.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.drarara.platform.idm.service.login.command.LogIdPTestCommand;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Launcher;

/**
 * A Windows IdP in the form sequence and as a login button, the IdP test of it, and the login page,
 * through a launcher whose IdPs are the internal one, a Windows one and two OIDC ones, one of which
 * is not available.
 */
class WindowsAndLoginPageTest {
	/**
	 * The expected start of the first line of each recorded failure.
	 */
	private static final String WINDOWS_REQUIRED = "Using Windows Authentication requires";
	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = HostTestSupport.start(settings -> {
			// retain keeps only the internal entry, so IdPs from the default settings cannot add
			// buttons to the page.
			final ObjectNode idps = ((ObjectNode) settings.get("idps")).retain("internal");
			final ObjectMapper mapper = new ObjectMapper();
			try {
				// The label contains angle brackets so that the page check can confirm they are
				// HTML-escaped.
				idps.set("win", mapper.readTree("{\"type\": \"WAFFLE\", \"loginButtonData\": {\"buttonLabel\": \"Windows <sign-in>\", \"buttonColor\": \"#00a\"}}"));
				idps.set("partner", mapper.readTree("{\"type\": \"OIDC\", \"loginButtonData\": {\"buttonLabel\": \"Partner\", \"buttonIconUrl\": \"https://partner.example/icon.png\"}}"));
				// Retired is defined but is left out of xdm.idm.availableidps below, so no button
				// may show for it.
				idps.set("retired", mapper.readTree("{\"type\": \"OIDC\", \"loginButtonData\": {\"buttonLabel\": \"Retired\"}}"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			((ObjectNode) settings.get("branding")).put("imageUrl", "default/login-account.png");
			((ObjectNode) settings.get("config")).put("xdm.idm.availableidps", "internal,win,partner");
		});
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	@Test
	void loginPageListsTheSsoButtonsBrandingAndOnlyTheTestedIdp() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		final String page = browser.get("/login.do").body();
		assertTrue(page.contains("<img src=\"img/default/login-account.png\"") && page.contains("Welcome to the data platform"), page);
		assertTrue(page.contains("<form") && page.contains("href=\"waffle\"") && page.contains("Windows &lt;sign-in&gt;"), page);
		assertTrue(page.contains("href=\"oauth2/authorization/partner\"") && page.contains("https://partner.example/icon.png"), page);
		// The page carries an inline base64 PNG, and nothing of the IdP that is not available.
		assertTrue(page.contains("data:image/png;base64, ") && !page.contains("Retired"), page);

		// With idp=partner only that IdP's button remains; the form and the Windows link are gone.
		final String tested = browser.get("/login.do?idp=partner").body();
		assertTrue(tested.contains("href=\"oauth2/authorization/partner\""), tested);
		assertFalse(tested.contains("href=\"waffle\"") || tested.contains("<form"), tested);
	}

	@Test
	void windowsLoginNeedsAWindowsHostAndTheIdpTestRecordsIt() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		// Without a Windows host, both the /waffle endpoint and form login with valid admin
		// credentials give 500. The form login fails because the Windows IdP is part of the form
		// sequence.
		final HttpResponse<String> waffle = browser.get("/waffle");
		assertEquals(500, waffle.statusCode());
		assertEquals(500, browser.login("admin", "admin-pw").statusCode());
		// No IdP test is running yet, so neither failure is recorded.
		assertTrue(results().isEmpty());

		// The CSRF token is fetched before the IdP test starts, for the raw POST to /login below.
		final String csrf = browser.csrf();
		// Requesting /welcome with idp=win and an HTML Accept header starts the IdP test and
		// answers with a redirect.
		assertEquals(302, browser.get("/welcome?idp=win", "Accept", "text/html").statusCode());
		assertEquals(500, browser.get("/waffle").statusCode());
		assertEquals(500, browser.post("/login", "username=admin&password=admin-pw&_csrf=" + csrf).statusCode());
		final List<LogIdPTestCommand> results = results();
		// Exactly two results are expected, one for the failed /waffle call and one for the failed
		// form login, both for win with status FAILURE.
		assertEquals(2, results.size());
		for (LogIdPTestCommand result : results) {
			assertEquals("win", result.externalIdpName());
			assertEquals(LoginTestResult.Status.FAILURE, result.result().status());
			assertTrue(result.result().lines().get(0).startsWith(WINDOWS_REQUIRED), result.result().lines().toString());
		}
	}

	private static List<LogIdPTestCommand> results() {
		// The component is looked up by bean name and cast, so a renamed bean breaks every test
		// that reads results.
		return ((UserLoginApplicationService) launcher.component("idmUserLoginApplicationService")).idpTestResults();
	}
}
