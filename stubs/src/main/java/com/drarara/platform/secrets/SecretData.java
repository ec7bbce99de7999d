// Stand-in for the platform's secrets module: a resolved secret value.
package com.drarara.platform.secrets;

public record SecretData(String value) {
    public String toUnredactedString() {
        return value;
    }
}
