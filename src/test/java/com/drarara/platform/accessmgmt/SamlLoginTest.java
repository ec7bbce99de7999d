package com.drarara.platform.accessmgmt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.platform.accessmgmt.HostTestSupport.Browser;
import com.drarara.platform.accessmgmt.adapters.idm.PrivateKeyUtils;
import com.drarara.platform.accessmgmt.adapters.idm.SamlClientMetadataRegistrationRepository;
import com.drarara.platform.accessmgmt.adapters.idm.SamlRegistrationRepository;
import com.drarara.platform.accessmgmt.adapters.idm.SecretManagementHelper;
import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.drarara.platform.idm.service.login.command.LogIdPTestCommand;
import com.drarara.platform.secrets.SecretsManagementService;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.web.util.HtmlUtils;

import standin.host.Launcher;

/**
 * SAML login and SP metadata through the launcher, against the SAML IdP stand-in, and the rules the
 * SAML registrations are built by.
 */
class SamlLoginTest {
	private static final Pattern FIELD = Pattern.compile("name=\"(SAMLResponse|RelayState)\" value=\"([^\"]*)\"");
	private static Launcher launcher;
	private static String idp;

	@BeforeAll
	static void start() throws Exception {
		final String pkcs1Key = "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(PrivateKeyInfo
				.getInstance(der("sp-key")).parsePrivateKey().toASN1Primitive().getEncoded()) + "\n-----END RSA PRIVATE KEY-----\n";
		launcher = HostTestSupport.start(settings -> {
			// "samlOther" is "saml" trusting another IdP key, with its signing key in PKCS#1 form.
			final ObjectNode other = settings.path("idps").get("saml").deepCopy();
			other.put("assertionConsumerServiceUrl", other.get("assertionConsumerServiceUrl").asText() + "Other");
			other.putObject("responseSignaturePublicKey").put("secret", "otherCert");
			((ObjectNode) other.get("authnRequestSigningData")).put("signaturePrivateKey", "pkcs1Key");
			((ObjectNode) settings.path("idps")).set("samlOther", other);
			final ObjectNode secrets = (ObjectNode) settings.get("secrets");
			secrets.putObject("otherCert").put("file", "stubs/saml/other-cert.pem");
			secrets.put("pkcs1Key", pkcs1Key);
		});
		idp = "http://127.0.0.1:" + System.getProperty("saml.port") + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	@Test
	void signsInWithMappedRolesAndRecordsTheIdpTest() throws Exception {
		final Browser browser = new Browser(launcher);
		browser.get("/welcome?idp=saml", "Accept", "text/html");
		final String authnRequest = location(browser.get("/saml2/authenticate/saml"));
		assertTrue(authnRequest.startsWith(idp + "sso?SAMLRequest=") && authnRequest.contains("&Signature="), authnRequest);

		final String saved = location(postToAcs(browser, authnRequest));
		assertTrue(saved.contains("/welcome?idp=saml"), saved);
		final String page = browser.get(saved).body();
		assertTrue(page.contains("User: sam\nRoles: [drararaAdmin, drararaConnect]"), page);
		final LogIdPTestCommand test = lastTest("saml");
		assertEquals(LoginTestResult.Status.SUCCESS, test.result().status());
		final String lines = String.join("\n", test.result().lines());
		assertTrue(lines.contains("All attributes in SAML response: ") && lines.contains("roles=[saml-admins, saml-staff]"), lines);
		assertTrue(lines.contains("FIRST_NAME=Sam , LAST_NAME=Smith , EMAIL=sam@idp.example"), lines);
	}

	@Test
	void refusesAResponseSignedByAnotherKey() throws Exception {
		final Browser browser = new Browser(launcher);
		browser.get("/welcome?idp=samlOther", "Accept", "text/html");
		final HttpResponse<String> acs = postToAcs(browser, location(browser.get("/saml2/authenticate/samlOther")));
		assertEquals("/login.do?error=true&error_type=FAILURE", location(acs));
		final LoginTestResult result = lastTest("samlOther").result();
		assertEquals(LoginTestResult.Status.FAILURE, result.status());
		assertTrue(result.lines().toString().contains("Invalid signature"), result.lines().toString());
	}

	@Test
	void servesSpMetadataWithItsKeys() throws Exception {
		final Browser browser = new Browser(launcher);
		final String metadata = browser.get("/saml2/service-provider-metadata/saml").body();
		final String cert = Pattern.quote(Base64.getEncoder().encodeToString(der("sp-cert")));
		assertTrue(metadata.contains("entityID=\"http://127.0.0.1:" + launcher.port() + "/saml2/service-provider-metadata/saml\""), metadata);
		assertTrue(metadata.matches("(?s).*use=\"signing\".*" + cert + ".*use=\"encryption\".*" + cert + ".*"), metadata);
		assertTrue(metadata.contains("Location=\"http://127.0.0.1:" + launcher.port() + "/login/saml2/sso/saml\""), metadata);
		assertFalse(browser.get("/saml2/service-provider-metadata/samlMetadata").body().contains("KeyDescriptor"));
	}

	@Test
	void registrationsFollowTheIdpSettings() throws Exception {
		final SamlRegistrationRepository repository = new SamlRegistrationRepository(query(), secrets());
		final RelyingPartyRegistration manual = repository.findByRegistrationId("saml");
		final RelyingPartyRegistration byUrl = repository.findByRegistrationId("samlMetadata");
		for (RelyingPartyRegistration registration : List.of(manual, byUrl)) {
			assertEquals(idp + "idp", registration.getAssertingPartyMetadata().getEntityId());
			assertEquals(idp + "sso", registration.getAssertingPartyMetadata().getSingleSignOnServiceLocation());
			assertArrayEquals(der("idp-cert"), registration.getAssertingPartyMetadata().getVerificationX509Credentials()
					.iterator().next().getCertificate().getEncoded());
		}
		assertTrue(manual.getAssertingPartyMetadata().getWantAuthnRequestsSigned());
		assertEquals(List.of(false, 0, 0), List.of(byUrl.getAssertingPartyMetadata().getWantAuthnRequestsSigned(),
				byUrl.getSigningX509Credentials().size(), byUrl.getDecryptionX509Credentials().size()));
		assertEquals(List.of("saml", "samlOther"), ids(repository));
		assertNull(repository.findByRegistrationId("nope"));

		final SamlClientMetadataRegistrationRepository spOnly = new SamlClientMetadataRegistrationRepository(query(), secrets());
		assertEquals(byUrl.getAssertionConsumerServiceLocation(), spOnly.findByRegistrationId("samlMetadata").getAssertionConsumerServiceLocation());
		assertEquals(manual.getDecryptionX509Credentials(), spOnly.findByRegistrationId("saml").getDecryptionX509Credentials());
		assertEquals(List.of("saml", "samlOther"), ids(spOnly));
		assertNull(spOnly.findByRegistrationId("nope"));
	}

	@Test
	void signingAndDecryptionCredentialsComeFromTheSecrets() throws Exception {
		final SamlRegistrationRepository repository = new SamlRegistrationRepository(query(), secrets());
		final Saml2X509Credential signing = repository.findByRegistrationId("saml").getSigningX509Credentials().iterator().next();
		final Saml2X509Credential decryption = repository.findByRegistrationId("saml").getDecryptionX509Credentials().iterator().next();
		final Saml2X509Credential pkcs1 = repository.findByRegistrationId("samlOther").getSigningX509Credentials().iterator().next();
		assertTrue(signing.isSigningCredential() && decryption.isDecryptionCredential());
		for (Saml2X509Credential credential : List.of(signing, decryption, pkcs1)) {
			assertArrayEquals(der("sp-key"), credential.getPrivateKey().getEncoded());
			assertArrayEquals(der("sp-cert"), credential.getCertificate().getEncoded());
		}
		assertThrows(IllegalStateException.class, () -> PrivateKeyUtils.stringToPrivateKey(Files.readString(Path.of("stubs/saml/sp-cert.pem"))));
	}

	private static HttpResponse<String> postToAcs(Browser browser, String authnRequest) throws Exception {
		final String form = browser.get(authnRequest).body();
		final Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
		assertTrue(action.find(), form);
		final StringBuilder body = new StringBuilder();
		for (Matcher field = FIELD.matcher(form); field.find(); ) {
			body.append(field.group(1)).append('=').append(Browser.encode(HtmlUtils.htmlUnescape(field.group(2)))).append('&');
		}
		return browser.post(HtmlUtils.htmlUnescape(action.group(1)), body.toString());
	}

	private static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElseThrow(() -> new AssertionError(response.statusCode() + " " + response.body()));
	}

	private static LogIdPTestCommand lastTest(String idpName) {
		final List<LogIdPTestCommand> results = ((UserLoginApplicationService) launcher.component("idmUserLoginApplicationService")).idpTestResults()
				.stream().filter(r -> r.externalIdpName().equals(idpName)).toList();
		return results.get(results.size() - 1);
	}

	private static List<String> ids(Iterable<RelyingPartyRegistration> registrations) {
		final List<String> ids = new ArrayList<>();
		registrations.forEach(r -> ids.add(r.getRegistrationId()));
		return ids;
	}

	private static IdentityManagementQueryService query() {
		return (IdentityManagementQueryService) launcher.component("idmIdentityManagementQueryService");
	}

	private static SecretManagementHelper secrets() {
		return new SecretManagementHelper((SecretsManagementService) launcher.component("secretsManagementService"));
	}

	private static byte[] der(String pem) throws Exception {
		return Base64.getMimeDecoder().decode(Files.readString(Path.of("stubs/saml/" + pem + ".pem")).replaceAll("-----[A-Z ]+-----", ""));
	}
}
