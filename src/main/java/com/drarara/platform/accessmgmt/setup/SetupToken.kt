package com.drarara.platform.accessmgmt.setup

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The token that signs in the platform's setup while identity management is not set up yet. It is
 * configured by the system property `SetupToken`.
 */
public class SetupToken private constructor(private val token: String) {

    public fun matches(candidate: String?): Boolean =
        candidate != null && MessageDigest.isEqual(
            token.toByteArray(StandardCharsets.UTF_8),
            candidate.toByteArray(StandardCharsets.UTF_8)
        )

    public companion object {
        private const val SETUP_TOKEN_PROPERTY: String = "SetupToken"

        /**
         * @throws IllegalStateException when no token is configured.
         */
        public fun get(): SetupToken {
            val token = System.getProperty(SETUP_TOKEN_PROPERTY)
            check(!token.isNullOrBlank()) { "No setup token configured" }
            return SetupToken(token)
        }
    }
}
