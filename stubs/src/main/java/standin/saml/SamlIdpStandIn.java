// Stand-in for a SAML 2.0 identity provider: HTTP-Redirect SSO answering with a signed
// (optionally encrypted) Response via auto-POST form, plus IdP metadata. Built on OpenSAML 4.
// Assertions are encrypted with "encryptionCert" for the SP entity ids in "encryptFor" (all when absent).
package standin.saml;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import javax.xml.namespace.QName;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;
import standin.QueryStrings;

public final class SamlIdpStandIn {

    private static final Logger log = LoggerFactory.getLogger(SamlIdpStandIn.class);
    private static boolean initialized;

    private final JsonNode settings;
    private final String entityId;
    private final BasicX509Credential signing;
    private final BasicX509Credential encryption;

    private SamlIdpStandIn(final JsonNode settings) throws Exception {
        this.settings = settings;
        this.entityId = settings.path("entityId").asText();
        this.signing = new BasicX509Credential(readCert(settings.path("signingCert").asText()),
                readKey(settings.path("signingKey").asText()));
        this.encryption = settings.hasNonNull("encryptionCert")
                ? new BasicX509Credential(readCert(settings.path("encryptionCert").asText())) : null;
    }

    public static AutoCloseable start(final JsonNode settings) throws Exception {
        synchronized (SamlIdpStandIn.class) {
            if (!initialized) {
                InitializationService.initialize();
                initialized = true;
            }
        }
        final SamlIdpStandIn idp = new SamlIdpStandIn(settings);
        final HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", settings.path("port").asInt()), 0);
        server.createContext("/sso", ex -> idp.handle(ex, true));
        server.createContext("/metadata", ex -> idp.handle(ex, false));
        server.start();
        log.info("SAML IdP stand-in {} listening on port {}", idp.entityId, server.getAddress().getPort());
        return () -> server.stop(0);
    }

    private void handle(final HttpExchange ex, final boolean sso) throws IOException {
        // OpenSAML finds its signer by ServiceLoader on the context class loader, which the server's
        // thread lacks under mvn exec:java.
        Thread.currentThread().setContextClassLoader(SamlIdpStandIn.class.getClassLoader());
        byte[] body;
        int status = 200;
        String type = sso ? "text/html; charset=utf-8" : "application/samlmetadata+xml";
        try {
            body = (sso ? sso(QueryStrings.parse(ex.getRequestURI().getRawQuery())) : metadata())
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("SAML IdP stand-in request failed", e);
            status = 400;
            type = "text/plain";
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Answers every AuthnRequest at once, with no logon step, unlike a real identity provider,
     * which first authenticates the user and only then issues an assertion.
     */
    private String sso(final Map<String, String> params) throws Exception {
        final byte[] deflated = Base64.getMimeDecoder().decode(params.get("SAMLRequest"));
        final AuthnRequest request;
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
            request = (AuthnRequest) XMLObjectSupport.unmarshallFromInputStream(
                    XMLObjectProviderRegistrySupport.getParserPool(), in);
        }
        if (params.containsKey("Signature")) {
            log.info("AuthnRequest {} signed with {} (not verified)", request.getID(), params.get("SigAlg"));
        }
        final String acs = request.getAssertionConsumerServiceURL();
        final String sp = request.getIssuer().getValue();
        final String relayState = params.getOrDefault("RelayState", "");
        final String xml = SerializeSupport.nodeToString(response(request.getID(), acs, sp).getDOM());
        final String samlResponse = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        return "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + HtmlUtils.htmlEscape(acs) + "\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + samlResponse + "\"/>"
                + "<input type=\"hidden\" name=\"RelayState\" value=\"" + HtmlUtils.htmlEscape(relayState) + "\"/>"
                + "<noscript><button type=\"submit\">Continue</button></noscript>"
                + "</form></body></html>";
    }

    private Response response(final String inResponseTo, final String acs, final String sp) throws Exception {
        final Instant now = Instant.now();
        final Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());

        final NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setFormat(NameIDType.UNSPECIFIED);
        // The subject is always the settings' "user" value, whoever opens the page; a real IdP
        // puts the authenticated user's identifier here.
        nameId.setValue(settings.path("user").asText());
        final SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setRecipient(acs);
        data.setInResponseTo(inResponseTo);
        data.setNotOnOrAfter(now.plus(Duration.ofMinutes(5)));
        final SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(data);
        final Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        final Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setURI(sp);
        final AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        final Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minus(Duration.ofMinutes(1)));
        conditions.setNotOnOrAfter(now.plus(Duration.ofMinutes(5)));
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        final AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        // Always claims password authentication, though no logon took place; a real IdP reports
        // the method the user actually went through.
        classRef.setURI(AuthnContext.PASSWORD_AUTHN_CTX);
        final AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        context.setAuthnContextClassRef(classRef);
        final AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authn.setAuthnInstant(now);
        authn.setSessionIndex(newId());
        authn.setAuthnContext(context);
        assertion.getAuthnStatements().add(authn);

        final AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        for (final Map.Entry<String, JsonNode> entry : settings.path("attributes").properties()) {
            final Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(entry.getKey());
            attribute.setNameFormat(Attribute.BASIC);
            for (final JsonNode value : entry.getValue()) {
                final XSString xs = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory()
                        .getBuilderOrThrow(XSString.TYPE_NAME)
                        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                xs.setValue(value.asText());
                attribute.getAttributeValues().add(xs);
            }
            attributes.getAttributes().add(attribute);
        }
        assertion.getAttributeStatements().add(attributes);
        sign(assertion);

        final Status status = build(Status.DEFAULT_ELEMENT_NAME);
        final StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(StatusCode.SUCCESS);
        status.setStatusCode(code);
        final Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setIssueInstant(now);
        response.setDestination(acs);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        response.setStatus(status);
        // One configured certificate is used for every SP that gets encryption; a real IdP
        // encrypts with the key each SP publishes in its own metadata.
        if (encryption == null || !encryptFor(sp)) {
            response.getAssertions().add(assertion);
        } else {
            final DataEncryptionParameters dataParams = new DataEncryptionParameters();
            dataParams.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
            final KeyEncryptionParameters keyParams = new KeyEncryptionParameters();
            keyParams.setEncryptionCredential(encryption);
            keyParams.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
            final Encrypter encrypter = new Encrypter(dataParams, keyParams);
            encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
            response.getEncryptedAssertions().add(encrypter.encrypt(assertion));
        }
        sign(response);
        return response;
    }

    private boolean encryptFor(final String sp) {
        if (!settings.has("encryptFor")) {
            return true;
        }
        for (final JsonNode id : settings.get("encryptFor")) {
            if (id.asText().equals(sp)) {
                return true;
            }
        }
        return false;
    }

    private String metadata() throws Exception {
        final KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        key.setUse(UsageType.SIGNING);
        key.setKeyInfo(keyInfoGenerator().generate(signing));
        final SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
        sso.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        sso.setLocation(baseUrl() + "/sso");
        final IDPSSODescriptor idp = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        idp.getKeyDescriptors().add(key);
        idp.getSingleSignOnServices().add(sso);
        final EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(entityId);
        entity.getRoleDescriptors().add(idp);
        return SerializeSupport.nodeToString(XMLObjectSupport.marshall(entity));
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + settings.path("port").asInt();
    }

    private void sign(final SignableSAMLObject object) throws Exception {
        final SignatureSigningParameters params = new SignatureSigningParameters();
        params.setSigningCredential(signing);
        params.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        params.setSignatureReferenceDigestMethod(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        params.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        params.setKeyInfoGenerator(keyInfoGenerator());
        SignatureSupport.signObject(object, params);
    }

    private static KeyInfoGenerator keyInfoGenerator() {
        final X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
        factory.setEmitEntityCertificate(true);
        return factory.newInstance();
    }

    private Issuer issuer() {
        final Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        return issuer;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(final QName name) {
        return (T) XMLObjectSupport.buildXMLObject(name);
    }

    private static String newId() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static X509Certificate readCert(final String path) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static PrivateKey readKey(final String path) throws Exception {
        final String pem = Files.readString(Path.of(path))
                .replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }
}
