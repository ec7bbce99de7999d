// Stand-in for the platform's secrets module: the context a secret is resolved in.
package com.drarara.platform.secrets;

public record SecretContext(String name) {
}
