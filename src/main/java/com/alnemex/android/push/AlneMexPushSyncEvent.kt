/*
 * Builds push sync events from a push payload, cleaning its text fields so that empty or
 * whitespace-only values become null.
 */
package com.alnemex.android.push

import java.util.Locale

data class AlneMexPushSyncEvent(
    val phase: AlneMexPushSyncPhase,
    val type: String,
    val txId: String?,
    val sender: String?,
    val changedCount: Int = 0,
    val contextualAlias: String? = null,
    val destinationWallet: String? = null,
) {
    companion object {
        fun fromPayload(
            payload: AlneMexPushPayload,
            phase: AlneMexPushSyncPhase,
            changedCount: Int = 0,
            senderOverride: String? = null,
        ): AlneMexPushSyncEvent {
            // The sender prefers a non-blank override and falls back to the payload sender. The
            // alias and destination wallet are also lowercased with Locale.US, so " Bob " becomes
            // "bob". The type is copied unchanged.
            return AlneMexPushSyncEvent(
                phase = phase,
                type = payload.type,
                txId = payload.txId?.trim()?.ifEmpty { null },
                sender = senderOverride?.trim()?.ifEmpty { null }
                    ?: payload.sender?.trim()?.ifEmpty { null },
                changedCount = changedCount,
                contextualAlias = payload.contextualAlias?.trim()?.lowercase(Locale.US)?.ifEmpty { null },
                destinationWallet = payload.toWallet?.trim()?.lowercase(Locale.US)?.ifEmpty { null },
            )
        }
    }
}
