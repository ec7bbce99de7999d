/*
 * Builds Saml2X509Credential objects from certificate and key material that SecretManagementHelper
 * resolves from secrets. A verification credential comes from a given certificate, or from the
 * embedded certificate when none is given. A signing or decryption credential pairs a private key
 * parsed by PrivateKeyUtils with its certificate. Parse and resolution failures reach callers as
 * IllegalStateException.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.drarara.platform.secrets.MaybeSecret;
import com.drarara.platform.secrets.Secret;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.annotation.Nullable;

import org.springframework.security.saml2.core.Saml2X509Credential;

public class SamlCredentialProvider {

    /**
     * Embedded PEM certificate, used only when no public key is supplied, as the placeholder
     * verification credential.
     */
    private final static String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIEazCCAtOgAwIBAgIUAMHspmoV17f5/SkDA7P/5WvcbOQwDQYJKoZIhvcNAQEL\n" +
            "BQAwRTELMAkGA1UEBhMCQVUxEzARBgNVBAgMClNvbWUtU3RhdGUxITAfBgNVBAoM\n" +
            "GEludGVybmV0IFdpZGdpdHMgUHR5IEx0ZDAeFw0yMTA2MTUxMDE5NDJaFw0yMjA2\n" +
            "MTAxMDE5NDJaMEUxCzAJBgNVBAYTAkFVMRMwEQYDVQQIDApTb21lLVN0YXRlMSEw\n" +
            "HwYDVQQKDBhJbnRlcm5ldCBXaWRnaXRzIFB0eSBMdGQwggGiMA0GCSqGSIb3DQEB\n" +
            "AQUAA4IBjwAwggGKAoIBgQC75iZjRK6OeEKowi29fXBim9SzcTC+tY6C//whrMh8\n" +
            "ZRLp970CSRC4ZqXUwskvNaEyxG9ustqKvq5wFbeliGaBdl+D+FE87TyPcC3MJFcl\n" +
            "jaHA7opE1Cey4bwxj07gP1MS2nRCt+eopYZhuJ2myg851R9ItSJuRLWxC3Pnb6t6\n" +
            "VfQIC02Y9NY5+RObJsx/FVx2f19SgpGEPxGvYVIAZlUx+BqnKggQG7QAVD1vfIpD\n" +
            "NnINsVAm6QZVtHIEDMn7BNBYvQ6R0HUiu9DZjjTZ/o7Kexjie9reDgS0G5dGQV5k\n" +
            "zNlFycKictuB3nySBz0Mv+nWbRK0Grmy5yT1PjCzad32Gzw4VgOAdEoe3lKADhmg\n" +
            "DsIGVLfxJkaad3MU3mCawpLzTX6EeVbRSs6qb2FgoI3XLrqO70W85JFQK9KWLRTY\n" +
            "oYQmjkNG2ooFMAHwGANDtdtZmOGcngZwNoVClCPAL5mp52FEmsmzwlU3pIzxJm5/\n" +
            "oNRdLyW8MM9YTrAA1PtS368CAwEAAaNTMFEwHQYDVR0OBBYEFHsUqyvnx9uOdtEx\n" +
            "G00hyggfA3boMB8GA1UdIwQYMBaAFHsUqyvnx9uOdtExG00hyggfA3boMA8GA1Ud\n" +
            "EwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggGBAIdTYXHtKDej818u4Q5aeCqC\n" +
            "G9GanFTqfZagq2soWYIDGur7SsyIXeMnnBoxvjpSbr+boom1bZPmEAMfaTSSSujE\n" +
            "59k4A2zbZWDPAG9jb6AkrgRNz2GPNAfiYDuYEYoJ0CTmofxBxHC88iCTATCsm7Vf\n" +
            "/aID6v3b5cDQb2xH6JvqrDxThn5QXYpW57FWKHkhkVb38rrWShxJXgypzFCFtX+Q\n" +
            "yUB7bp3cbXdU0AYrEawjC7acn0Uahc8e/TX0YEsRuwTL3RQNM13jAfRtHyxMwViI\n" +
            "gQVpVdx0FaXq927wppBcWAr+nPUWyGCj/oDYDDjJQIn2zBHDko1d9Q2sfnT3V8lj\n" +
            "TYZCFhTeGFSis8xWORZQlSgkdH1KkJJMOndfpHdauUtFUrGfCvgXiQeAqS9DChjS\n" +
            "2eRnPKRsjOjEirxJ2PxuktExtEdh7iUIqcT5kcBKBIv5b9q5KmyxN7Pmi2iqdxY+\n" +
            "/ksWmB+cttgEEyPP0MlhRH6v/JLecJS4Re3UTk93bg==\n" +
            "-----END CERTIFICATE-----\n";
    private final SecretManagementHelper secretManagementHelper;

    SamlCredentialProvider(SecretManagementHelper secretManagementHelper) {
        this.secretManagementHelper = Objects.requireNonNull(secretManagementHelper);
    }

    /**
     * A null key selects the embedded certificate. Either way, the bytes are parsed as an X.509
     * certificate.
     */
    private Saml2X509Credential verificationCertificate(@Nullable MaybeSecret publicKey) {
        // String.getBytes() here uses the platform default charset.
        byte[] certificate = publicKey != null ? secretManagementHelper.resolve(publicKey).getBytes() : CERTIFICATE.getBytes();
        try (InputStream in = new ByteArrayInputStream(certificate)) {
            // CertificateFactory reads the first certificate in the stream, and the cast assumes
            // the X.509 factory returns an X509Certificate.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return new Saml2X509Credential(cert, Saml2X509Credential.Saml2X509CredentialType.VERIFICATION);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    Saml2X509Credential getVerificationCertificate(MaybeSecret publicKey) {
        return verificationCertificate(publicKey);
    }

    /**
     * Same as getVerificationCertificate with no key, so it always returns the embedded
     * certificate.
     */
    Saml2X509Credential getFakeVerificationCertificate() {
        return verificationCertificate(null);
    }

    /**
     * Resolves both secrets, parses the certificate, then converts the private key. The credType
     * value decides whether the credential is for signing or decryption.
     */
    Saml2X509Credential getCredentialsCertificate(Secret privateKey, MaybeSecret publicKey, Saml2X509Credential.Saml2X509CredentialType credType) {
        String privKey = secretManagementHelper.resolve(privateKey);
        String certStr = secretManagementHelper.resolve(publicKey);
        try (InputStream in = new ByteArrayInputStream(certStr.getBytes())) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // PrivateKeyUtils already throws IllegalStateException, and the catch below wraps it
            // again, so callers see one exception type from this method.
            return new Saml2X509Credential(PrivateKeyUtils.stringToPrivateKey(privKey), cert, credType);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

}
