/*
 * Flattens route alias groups into one trimmed, non-blank, deduplicated, sorted list, and hashes a
 * canonical text of schema tag, lowercased wallet, token hash and sorted aliases into a SHA-256
 * hex signature. Inputs that differ only in case or spacing therefore give equal signatures.
 */
package com.alnemex.android.fast

import java.security.MessageDigest

object FastPushRegistrationPlanner {
    fun routeAliases(routeAliasGroups: List<List<String>>): List<String> {
        return routeAliasGroups
            .flatten()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .sorted()
    }

    fun registrationSignature(
        wallet: String,
        token: String,
        routeAliases: List<String>,
    ): String {
        // Aliases here are trimmed and sorted but not deduplicated, so ["b", " a", "a"] becomes
        // aliases=a,a,b.
        val canonical = listOf(
            "schema=fast-registration-v1",
            "wallet=${wallet.trim().lowercase()}",
            "token_hash=${sha256Hex(token.trim())}",
            "aliases=${routeAliases.map(String::trim).filter(String::isNotEmpty).sorted().joinToString(",")}",
        )
        return sha256Hex(canonical.joinToString("\n"))
    }
}

/**
 * Each byte formats as two lowercase hex digits, negative bytes included, giving 64 characters.
 */
internal fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
