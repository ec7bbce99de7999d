// Stand-in for the platform's secrets module: what a secret is used for.
package com.drarara.platform.secrets;

public record SecretUsage(String name) {
}
