/*
 * Holds relay server access that an owner address shared, with revocation state and permission
 * flags, and converts it into an AlneMexRelayConfig for uploads.
 */
package com.alnemex.android.chat

import java.net.URI

data class RelaySharedAccessGrantSettings(
    val ownerAddress: String,
    val relayProfileId: String,
    val relayName: String,
    val baseUrl: String,
    val username: String,
    val password: String,
    val grantedAtMillis: Long,
    val revokedAtMillis: Long? = null,
    val canRevealCredentials: Boolean = false,
    val canReshare: Boolean = false,
) {
    /**
     * A grant stays active until a revocation time is set.
     */
    val isActive: Boolean
        get() = revokedAtMillis == null

    // Falls back to the relay's host name, then to a generic label
    val displayName: String
        get() = relayName.trim().ifEmpty {
            // A URL that fails to parse or has no host leads to the generic label.
            baseUrl.trim()
                .runCatching { URI(this).host }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Geteilter Datenserver"
        }

    /**
     * Trims URL and user name but not the password; a retention of 0 or below becomes 1 day.
     */
    fun toRelayConfig(fallbackRetentionDays: Long): AlneMexRelayConfig =
        AlneMexRelayConfig(
            baseUrl = baseUrl.trim(),
            username = username.trim(),
            password = password,
            retentionDays = fallbackRetentionDays.coerceAtLeast(1L),
        )
}
