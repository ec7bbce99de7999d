// Stand-in for the platform's IDM module: the key pair signing SAML AuthnRequests.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.secrets.MaybeSecret;
import com.drarara.platform.secrets.Secret;

public record SamlAuthnRequestSignatureData(Secret signaturePrivateKey, MaybeSecret signaturePublicKey,
                                            String signatureAlgoType) {
}
