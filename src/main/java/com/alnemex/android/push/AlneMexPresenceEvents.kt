/*
 * Keeps a live table of each peer's presence (typing, voice recording, message beaming and last
 * activity), keyed by the normalized local wallet and peer address. The table is fed by push
 * payloads. ingest turns the payload's wire type into an AlneMexPresenceKind, normalizes both
 * addresses, and checks the event time against the last accepted time for that category. It then
 * works out expiry deadlines from the local clock and publishes a whole new map through the
 * presence StateFlow. presenceFor reads a snapshot of that flow using the same address
 * normalization.
 */
package com.alnemex.android.push

import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AlneMexPresenceEvents {
    /**
     * Deadlines are measured from local receipt time, not the event timestamp, so a start received
     * at now=50_000 shows typing until 58_000.
     */
    private const val typingTimeoutMillis = 8_000L
    private const val voiceRecordingTimeoutMillis = 8_000L
    private const val messageBeamingTimeoutMillis = 12_000L
    /**
     * Largest amount an event timestamp may run ahead of the local clock before it is clamped.
     */
    private const val presenceClockSkewMillis = 30_000L

    /**
     * The map is never mutated in place; each ingest swaps in a new map, so collectors see every
     * change as a new value.
     */
    private val mutablePresence = MutableStateFlow<Map<AlneMexScopedPresenceKey, AlneMexPeerPresence>>(emptyMap())
    val presence: StateFlow<Map<AlneMexScopedPresenceKey, AlneMexPeerPresence>> = mutablePresence.asStateFlow()

    /**
     * Serializes the read-then-write of the map so two concurrent ingests cannot drop each other's
     * update.
     */
    @Synchronized
    fun ingest(localWalletAddress: String?, payload: AlneMexPushPayload): AlneMexPeerPresence? {
        val kind = AlneMexPresenceKind.fromWireType(payload.type) ?: return null
        // Probe and ack types parse successfully but carry no presence, so they are dropped like
        // unknown types.
        if (kind == AlneMexPresenceKind.ModernProbe || kind == AlneMexPresenceKind.ModernAck) return null
        val localAddress = normalizedPresenceAddressOrNull(localWalletAddress) ?: return null
        val peerAddress = normalizedPresenceAddressOrNull(payload.sender) ?: return null
        val key = AlneMexScopedPresenceKey(localWalletAddress = localAddress, peerAddress = peerAddress)
        val now = System.currentTimeMillis()

        // Timestamps too far in the future are clamped to tolerate sender clock skew.
        val eventAt = (payload.timestamp?.toLongOrNull()?.takeIf { it > 0L } ?: return null)
            .coerceAtMost(now + presenceClockSkewMillis)

        // An event older than the last one seen of its kind must not override the current state.
        val current = mutablePresence.value[key]
        // An equal timestamp is not stale, so a duplicate event is applied again. For example,
        // with a stored typing time of 1000, a TypingStop at 900 is stale and leaves the existing
        // deadline in place.
        val typingIsStale = kind in setOf(
            AlneMexPresenceKind.TypingStart,
            AlneMexPresenceKind.TypingStop,
        ) && eventAt < (current?.typingEventAtMillis ?: 0L)
        val voiceRecordingIsStale = kind in setOf(
            AlneMexPresenceKind.VoiceRecordingStart,
            AlneMexPresenceKind.VoiceRecordingStop,
        ) && eventAt < (current?.voiceRecordingEventAtMillis ?: 0L)
        val beamingIsStale = kind == AlneMexPresenceKind.MessageBeaming &&
            eventAt < (current?.messageBeamingEventAtMillis ?: 0L)

        // A fresh start sets a new deadline and a fresh stop clears it. Any other case carries the
        // old deadline forward only while it is still in the future, so an expired indicator
        // collapses to null here.
        val typingUntilMillis = when (kind) {
            AlneMexPresenceKind.TypingStart -> if (typingIsStale) {
                current?.typingUntilMillis?.takeIf { it > now }
            } else {
                now + typingTimeoutMillis
            }
            AlneMexPresenceKind.TypingStop -> if (typingIsStale) {
                current?.typingUntilMillis?.takeIf { it > now }
            } else {
                null
            }
            else -> current?.typingUntilMillis?.takeIf { it > now }
        }
        val voiceRecordingUntilMillis = when (kind) {
            AlneMexPresenceKind.VoiceRecordingStart -> if (voiceRecordingIsStale) {
                current?.voiceRecordingUntilMillis?.takeIf { it > now }
            } else {
                now + voiceRecordingTimeoutMillis
            }
            AlneMexPresenceKind.VoiceRecordingStop -> if (voiceRecordingIsStale) {
                current?.voiceRecordingUntilMillis?.takeIf { it > now }
            } else {
                null
            }
            else -> current?.voiceRecordingUntilMillis?.takeIf { it > now }
        }
        val messageBeamingUntilMillis = when (kind) {
            AlneMexPresenceKind.MessageBeaming -> if (beamingIsStale) {
                current?.messageBeamingUntilMillis?.takeIf { it > now }
            } else {
                now + messageBeamingTimeoutMillis
            }
            else -> current?.messageBeamingUntilMillis?.takeIf { it > now }
        }
        // Last activity only moves forward: a late or stale event of any kind can raise it but
        // never lower it.
        val lastActiveAtMillis = eventAt.coerceAtLeast(current?.lastActiveAtMillis ?: 0L)

        val updated = AlneMexPeerPresence(
            senderAddress = peerAddress,
            lastActiveAtMillis = lastActiveAtMillis,
            typingUntilMillis = typingUntilMillis,
            voiceRecordingUntilMillis = voiceRecordingUntilMillis,
            messageBeamingUntilMillis = messageBeamingUntilMillis,
            typingEventAtMillis = if (
                kind in setOf(AlneMexPresenceKind.TypingStart, AlneMexPresenceKind.TypingStop) && !typingIsStale
            ) {
                eventAt
            } else {
                current?.typingEventAtMillis ?: 0L
            },
            voiceRecordingEventAtMillis = if (
                kind in setOf(AlneMexPresenceKind.VoiceRecordingStart, AlneMexPresenceKind.VoiceRecordingStop) && !voiceRecordingIsStale
            ) {
                eventAt
            } else {
                current?.voiceRecordingEventAtMillis ?: 0L
            },
            messageBeamingEventAtMillis = if (kind == AlneMexPresenceKind.MessageBeaming && !beamingIsStale) {
                eventAt
            } else {
                current?.messageBeamingEventAtMillis ?: 0L
            },
        )
        mutablePresence.value = mutablePresence.value + (key to updated)
        return updated
    }

    /**
     * Returns the stored entry as-is without checking deadlines against the clock. It returns null
     * when either address is null or blank, or when no entry exists.
     */
    fun presenceFor(
        snapshot: Map<AlneMexScopedPresenceKey, AlneMexPeerPresence>,
        localWalletAddress: String?,
        peerAddress: String?,
    ): AlneMexPeerPresence? {
        return snapshot[AlneMexScopedPresenceKey(
            localWalletAddress = normalizedPresenceAddressOrNull(localWalletAddress) ?: return null,
            peerAddress = normalizedPresenceAddressOrNull(peerAddress) ?: return null,
        )]
    }

    fun normalizedAddress(address: String): String? = normalizedPresenceAddressOrNull(address)

    /**
     * For example, " 0xAB " becomes "0xab"; input that is null or only whitespace yields null.
     */
    private fun normalizedPresenceAddressOrNull(address: String?): String? {
        return address
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
    }
}
