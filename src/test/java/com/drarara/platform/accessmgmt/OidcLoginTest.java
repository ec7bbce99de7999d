/*
 * Drives OIDC login end to end by following each redirect by hand: the login page's IdP button,
 * the provider's authorize step, and the callback. It checks role mapping, and logout through the
 * provider's end-session endpoint. It also checks the IdP test results the login service records,
 * and how a number claim used for roles behaves outside and inside platform mode. issuer and base
 * hold the provider's and the platform's loopback origins, which the redirect targets are checked
 * against.
 */
package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Launcher;

/**
 * OIDC login, logout and IdP test through the launcher and the OIDC provider stand-in. The test's
 * settings add a number claim "level" to the provider's user and an IdP "oidc-level" taking its
 * roles from it.
 */
class OidcLoginTest {
	private static final String FAILURE = "/login.do?error=true&error_type=FAILURE";
	private static Launcher launcher;
	private static String issuer;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		launcher = HostTestSupport.start(settings -> {
			((ObjectNode) settings.at("/oidcProvider/user")).put("level", 7);
			// The new IdP copies the oidc IdP and changes only its roles claim to the number
			// claim, and its role mapping sends the value 7 to one platform role.
			final ObjectNode idp = ((ObjectNode) settings.get("idps")).putObject("oidc-level").setAll(((ObjectNode) settings.at("/idps/oidc")).deepCopy());
			((ObjectNode) idp.get("userRolesClaimData")).put("claimName", "level");
			((ObjectNode) settings.get("roleMapping")).putObject("oidc-level").putArray("7").add("drararaConnect");
		});
		// HostTestSupport.start sets this port property before the launcher starts, so it can be
		// read here.
		issuer = "http://127.0.0.1:" + System.getProperty("oidc.port");
		base = "http://127.0.0.1:" + launcher.port();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	/**
	 * Clicks the IdP's button on the login page and follows the redirects through the provider;
	 * answers the platform's response to the provider's callback.
	 */
	private static HttpResponse<String> oidcLogin(HostTestSupport.Browser browser, String idp) throws Exception {
		// The pattern matches only the given IdP's button and captures its relative href, which
		// gets a leading slash below.
		final Matcher button = Pattern.compile("class=\"sso\" href=\"(oauth2/authorization/" + idp + ")\"").matcher(browser.get("/login.do").body());
		assertTrue(button.find(), "no button for " + idp);
		// The platform redirects to the provider's authorize endpoint, and the provider redirects
		// back to the callback with a code. The callback's own response is returned unfollowed, so
		// tests can check where it sends the user.
		final String authorize = location(browser.get("/" + button.group(1)));
		assertTrue(authorize.startsWith(issuer + "/authorize?"), authorize);
		final String callback = location(browser.get(authorize));
		assertTrue(callback.startsWith(base + "/login/oauth2/code/" + idp + "?code="), callback);
		return browser.get(callback);
	}

	private static String location(HttpResponse<String> response) {
		// A missing Location fails with the status and body, which shows what came back instead of
		// a redirect.
		return response.headers().firstValue("Location").orElseThrow(() -> new AssertionError(response.statusCode() + " " + response.body()));
	}

	private static LoginTestResult lastTestResult(String idp) {
		// Results are read from the login service component. The last one must belong to the IdP
		// just tested, so each check has to follow its own login.
		final var results = ((UserLoginApplicationService) launcher.component("idmUserLoginApplicationService")).idpTestResults();
		assertEquals(idp, results.getLast().externalIdpName());
		return results.getLast().result();
	}

	@Test
	void signsInThroughTheProviderWithMappedRoles() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		assertEquals(302, browser.get("/discovery/home", "Accept", "text/html").statusCode());
		// After the callback the user returns to the saved page with continue appended, and the
		// roles shown come from the role mapping.
		assertEquals(base + "/discovery/home?continue", location(oidcLogin(browser, "oidc")));
		final String page = browser.get("/discovery/home").body();
		assertTrue(page.contains("User: jane") && page.contains("Roles: [drararaAdmin, drararaConnect]"), page);
	}

	@Test
	void logoutGoesThroughTheProvidersEndSession() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		oidcLogin(browser, "oidc");
		final String endSession = location(browser.get("/logout"));
		// The provider's logout gets the ID token as a hint and the platform's signed-out page as
		// the return target. Following it lands there, and the page is no longer granted
		// afterwards.
		assertTrue(endSession.startsWith(issuer + "/logout?id_token_hint=")
				&& endSession.contains("post_logout_redirect_uri=" + base + "/logout.do"), endSession);
		assertEquals(base + "/logout.do", location(browser.get(endSession)));
		assertEquals(302, browser.get("/discovery/home", "Accept", "text/html").statusCode());
	}

	@Test
	void idpTestRecordsSuccessWithClaimsAndFailureOfANumberRolesClaim() throws Exception {
		final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
		// With the welcome page holding an idp parameter as the saved page, the login records a
		// test result that includes the user's claims, here a nested contact claim.
		browser.get("/welcome?idp=oidc", "Accept", "text/html");
		assertEquals(base + "/welcome?idp=oidc&continue", location(oidcLogin(browser, "oidc")));
		final LoginTestResult success = lastTestResult("oidc");
		assertEquals(LoginTestResult.Status.SUCCESS, success.status());
		assertTrue(success.lines().toString().contains("contact={email=jane@contact.example}"), success.lines().toString());

		final HostTestSupport.Browser failing = new HostTestSupport.Browser(launcher);
		failing.get("/welcome?idp=oidc-level", "Accept", "text/html");
		// Outside platform mode the number roles claim is rejected. The login ends at FAILURE, the
		// test result names the value, and the failure page shows an error.
		assertEquals(FAILURE, location(oidcLogin(failing, "oidc-level")));
		final LoginTestResult failure = lastTestResult("oidc-level");
		assertEquals(LoginTestResult.Status.FAILURE, failure.status());
		assertTrue(failure.lines().contains("unsupported attribute for roles 7"), failure.lines().toString());
		assertTrue(failing.get(FAILURE).body().contains("class=\"error\""));
	}

	@Test
	void platformModeReadsTheRolesClaimAsStrings() throws Exception {
		// In platform mode the roles claim is read as strings, so the value 7 maps to its role.
		// The finally block sets the mode back to false for the tests that follow.
		System.setProperty("drarara.dmInPlatform", "true");
		try {
			final HostTestSupport.Browser browser = new HostTestSupport.Browser(launcher);
			oidcLogin(browser, "oidc-level");
			final String page = browser.get("/welcome").body();
			assertTrue(page.contains("User: jane") && page.contains("Roles: [drararaConnect]"), page);
		} finally {
			System.setProperty("drarara.dmInPlatform", "false");
		}
	}
}
