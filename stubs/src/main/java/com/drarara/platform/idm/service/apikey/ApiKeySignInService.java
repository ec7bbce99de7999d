// Stand-in for the platform's API key service over the "apiKeys" of the settings file: each key
// has a user, roles and an expiry instant; privileges come from "rolePrivileges".
package com.drarara.platform.idm.service.apikey;

import com.drarara.platform.idm.service.login.UserLoginApplicationService;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Set;

public class ApiKeySignInService {
    private final JsonNode settings;

    public ApiKeySignInService(JsonNode settings) {
        this.settings = settings;
    }

    public ApiKeyAuthentication signIn(ApiKeySignInCommand command) throws ApiKeySignInException {
        for (JsonNode key : settings.path("apiKeys")) {
            if (key.path("key").asText().equals(command.apiKeyToken())) {
                if (key.has("expires") && Instant.parse(key.get("expires").asText()).isBefore(Instant.now())) {
                    throw new ApiKeyExpiredException("API key of " + key.path("user").asText() + " expired");
                }
                final Set<String> roles = UserLoginApplicationService.strings(key.path("roles"));
                return new ApiKeyAuthentication(key.path("user").asText(), roles, UserLoginApplicationService.privileges(settings, roles));
            }
        }
        throw new ApiKeySignInException("Unknown API key from " + command.requestOrigin() + " for " + command.requestedUri());
    }
}
