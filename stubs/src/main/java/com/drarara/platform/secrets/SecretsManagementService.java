// Stand-in for the platform's secrets service: resolves named secrets from the "secrets" object of
// the settings file. A value {"file": "path"} is the text of that file (PEM keys and certificates).
package com.drarara.platform.secrets;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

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
        try {
            return new SecretData(value.has("file") ? Files.readString(Path.of(value.get("file").asText())) : value.asText());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
