// Stand-in for the platform's secrets module: a value given inline or the name of a secret.
// In the settings file a plain string is inline, {"secret": "name"} names a secret.
package com.drarara.platform.secrets;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

public sealed interface MaybeSecret permits MaybeSecret.NonSecret, MaybeSecret.ActualSecret {

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static MaybeSecret of(JsonNode node) {
        return node.has("secret") ? new ActualSecret(new Secret(node.get("secret").asText())) : new NonSecret(node.asText());
    }

    record NonSecret(String get) implements MaybeSecret {
    }

    record ActualSecret(Secret get) implements MaybeSecret {
    }
}
