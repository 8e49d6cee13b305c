/*
 * Stores connection settings for a user's own data server and derives a verified flag, a display
 * label and a relay config from them.
 */
package com.alnemex.android.chat

import java.net.URI
import java.util.UUID

data class RelayDataServerSettings(
    val name: String = "",
    val baseUrl: String = "",
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = false,
    val verifiedAtMillis: Long = 0L,
    val profileId: String = UUID.randomUUID().toString().lowercase(),
    val sharedContactAddresses: List<String> = emptyList(),
) {
    /**
     * Verified requires all three conditions: the server is enabled, the trimmed URL is non-empty
     * and the verification time is positive, so the default of 0 never passes.
     */
    val isVerified: Boolean
        get() = enabled && baseUrl.trim().isNotEmpty() && verifiedAtMillis > 0L

    val displayName: String
        get() = name.trim().ifEmpty {
            // With no name, the label falls back to the URL's host, and to a fixed German label
            // when parsing throws or the host is null or blank.
            runCatching { URI(baseUrl.trim()).host }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Eigener Datenserver"
        }

    /**
     * Retention is clamped to at least one day, so 0 or -5 becomes 1, and the password is passed
     * on without trimming.
     */
    fun toRelayConfig(fallbackRetentionDays: Long): AlneMexRelayConfig =
        AlneMexRelayConfig(
            baseUrl = baseUrl.trim(),
            username = username.trim(),
            password = password,
            retentionDays = fallbackRetentionDays.coerceAtLeast(1L),
        )
}
