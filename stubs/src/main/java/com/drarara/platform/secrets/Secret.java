// Stand-in for the platform's secrets module: the name of a secret kept by SecretsManagementService.
package com.drarara.platform.secrets;

import com.fasterxml.jackson.annotation.JsonCreator;

public record Secret(String name) {
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Secret {
    }
}
