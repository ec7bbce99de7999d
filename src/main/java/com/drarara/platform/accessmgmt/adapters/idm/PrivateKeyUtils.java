/*
 * Turns a PEM-encoded private key string into a JCA PrivateKey using Bouncy Castle. It reads the
 * first PEM object and accepts either an OpenSSL-style key pair block or a PKCS#8 PrivateKeyInfo
 * block. Every failure, including an unsupported object type, reaches the caller as an
 * IllegalStateException.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class PrivateKeyUtils {

    static {
        // Runs once when the class loads, so the provider name "BC" passed to the converter below
        // can be resolved.
        Security.addProvider(new BouncyCastleProvider());
    }

    private PrivateKeyUtils() {
    }

    public static PrivateKey stringToPrivateKey(String key) {

        try (StringReader stringReader = new StringReader(key)) {
            PEMParser pemParser = new PEMParser(stringReader);
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter()
                    .setProvider("BC");

            Object object = pemParser.readObject();
            // A key pair block carries both halves, so only the private half is kept.
            if (object instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) object).getPrivate();
            } else if (object instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) object);
            } else {
                // Any other parsed object, such as an encrypted key block, ends up here, and the
                // catch below wraps this exception.
                throw new IllegalArgumentException("Private Key Format not supported:" + object.getClass().getName());
            }

        } catch (Exception ex) {
            // Parse errors, unsupported formats and provider errors all become one unchecked
            // exception type for callers.
            throw new IllegalStateException(ex);
        }
    }
}
