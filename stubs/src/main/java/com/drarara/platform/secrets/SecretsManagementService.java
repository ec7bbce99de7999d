// Stand-in for the platform's secrets service: resolves named secrets from the "secrets" object of
// the settings file.
package com.drarara.platform.secrets;

import com.fasterxml.jackson.databind.JsonNode;

public class SecretsManagementService {
    private final JsonNode secrets;

    public SecretsManagementService(JsonNode settings) {
        this.secrets = settings.path("secrets");
    }

    public SecretData resolveSecretData(SecretContext context, Secret secret) {
        final JsonNode value = secrets.get(secret.name());
        if (value == null) {
            throw new IllegalArgumentException("Unknown secret " + secret.name() + " in context " + context.name());
        }
        return new SecretData(value.asText());
    }
}
