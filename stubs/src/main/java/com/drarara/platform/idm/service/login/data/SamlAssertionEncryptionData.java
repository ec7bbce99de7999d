// Stand-in for the platform's IDM module: the key pair decrypting SAML assertions.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.secrets.MaybeSecret;
import com.drarara.platform.secrets.Secret;

public record SamlAssertionEncryptionData(Secret assertionDecryptionPrivateKey, MaybeSecret assertionEncryptionPublicKey) {
}
