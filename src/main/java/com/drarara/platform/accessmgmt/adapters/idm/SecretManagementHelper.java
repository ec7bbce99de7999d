/*
 * Turns secret references into plain strings through the secrets service, always within the
 * authentication config's secret context. A MaybeSecret is either returned as its literal value or
 * resolved as an actual secret.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.drarara.platform.idm.service.login.data.AuthenticationConfigData;
import com.drarara.platform.secrets.MaybeSecret;
import com.drarara.platform.secrets.Secret;
import com.drarara.platform.secrets.SecretContext;
import com.drarara.platform.secrets.SecretUsage;
import com.drarara.platform.secrets.SecretsManagementService;

public class SecretManagementHelper {

  private final SecretsManagementService secretManagementService;

  public static final SecretUsage SECRET_USAGE = AuthenticationConfigData.SECRETS_USAGE;

  private static final SecretContext secretContext = AuthenticationConfigData.SECRETS_CONTEXT;

  public SecretManagementHelper(SecretsManagementService secretManagementService) {
    this.secretManagementService = Preconditions.checkNotNull(secretManagementService);
  }

  public String resolve(Secret secret) {
    // Returns the unredacted plaintext, so callers hold the real secret value.
    return secretManagementService.resolveSecretData(secretContext, secret).toUnredactedString();
  }

  /**
   * Null in gives null out. A NonSecret is returned as is, without calling the service. Any other
   * MaybeSecret is cast to ActualSecret and resolved through the service.
   */
  public String resolve(MaybeSecret maybeSecret) {
    if (maybeSecret == null) {
      return null;
    }
    if (maybeSecret instanceof MaybeSecret.NonSecret ns) {
      return ns.get();
    }
    return resolve(((MaybeSecret.ActualSecret) maybeSecret).get());
  }
}
