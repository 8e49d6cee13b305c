package com.alnemex.android.chat

import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.Hex
import java.security.MessageDigest
import java.util.Locale

/**
 * Trims and lowercases both addresses, so only case or outer whitespace may differ; a blank value
 * on either side never matches, even when both are blank.
 */
internal fun messageDeleteAckWalletMatches(
    expectedWalletAddress: String,
    currentWalletAddress: String,
): Boolean {
    val expected = expectedWalletAddress.trim().lowercase(Locale.US)
    val current = currentWalletAddress.trim().lowercase(Locale.US)
    return expected.isNotEmpty() && current.isNotEmpty() && expected == current
}

/**
 * Walks the cause chain outermost first and returns the reason code of the first retry or contract
 * sweep exception; null when the chain holds neither.
 */
internal fun chatPaymentSweepFailureReasonCode(throwable: Throwable): String? =
        generateSequence(throwable) { it.cause }
                .mapNotNull { error ->
                    when (error) {
                        is ChatPaymentSweepRetryException -> error.reasonCode
                        is ChatPaymentSweepContractException -> error.reasonCode
                        else -> null
                    }
                }
                .firstOrNull()

/**
 * A contract exception anywhere in the cause chain makes the failure terminal, even when a retry
 * exception wraps it.
 */
internal fun isTerminalChatPaymentSweepFailure(throwable: Throwable): Boolean =
        generateSequence(throwable) { it.cause }.any { it is ChatPaymentSweepContractException }

internal fun matchAcceptedAttachmentChainResume(
    conversation: ConversationEntity,
    normalizedPayload: String,
    localPayloadType: String,
    outboxPayload: String,
    outboxPayloadType: String,
    createdAtMillis: Long,
    localCandidates: List<MessageEntity>,
    outboxCandidates: List<OutboxMessageEntity>,
): AcceptedAttachmentChainIdempotencyMatch? {
    // No prior local or outbox rows means there is nothing to resume.
    if (localCandidates.isEmpty() && outboxCandidates.isEmpty()) return null
    val currentLocalMatches = localCandidates.filter { message ->
        message.direction.equals("outbound", ignoreCase = true) &&
            message.payload == normalizedPayload &&
            message.payloadType == localPayloadType
    }
    // There must be exactly one local candidate, and it must be the matching outbound message; any
    // extra row is a conflict.
    if (currentLocalMatches.size != 1 || localCandidates.size != 1) {
        throw IllegalStateException("accepted_attachment_chain_local_idempotency_conflict")
    }
    val currentOutboxMatches = outboxCandidates.filter { outbox ->
        outbox.peerAddress.equals(conversation.peerAddress, ignoreCase = true) &&
            outbox.payloadType == outboxPayloadType
    }
    // Every outbox candidate must match the peer and payload type, and at most one may exist.
    if (currentOutboxMatches.size != outboxCandidates.size || currentOutboxMatches.size > 1) {
        throw IllegalStateException("accepted_attachment_chain_outbox_idempotency_conflict")
    }
    val localMessage = currentLocalMatches.single()
    // Only a 64-character lowercase hex id after trimming counts as durable; anything else becomes
    // null.
    val durableTxId = localMessage.txId?.trim()?.lowercase()?.takeIf {
        it.matches(acceptedAttachmentChainTxIdRegex)
    }
    // A missing outbox row is rebuilt with id 0 and status "submitted", but only when the local
    // message already holds a durable tx id.
    val outboxSend = currentOutboxMatches.singleOrNull() ?: run {
        if (durableTxId == null) {
            throw IllegalStateException(
                "accepted_attachment_chain_outbox_missing_without_durable_tx",
            )
        }
        OutboxMessageEntity(
            0L,
            conversation.id,
            conversation.peerAddress,
            outboxPayload,
            outboxPayloadType,
            "submitted",
            createdAtMillis,
        )
    }
    return AcceptedAttachmentChainIdempotencyMatch(
        outboxSend,
        localMessage.id,
        durableTxId,
    )
}

internal const val chatPaymentSweepRetryMessage =
        "Dein KAS-Guthaben wird gerade synchronisiert. Bitte kurz warten und erneut senden."
internal const val chatPaymentSweepContractMessage =
        "Das gesamte KAS-Guthaben konnte nicht sicher vorbereitet werden. Es wurde nichts gesendet."

/**
 * DAA score is left out, so one outpoint reported at different scores is not a conflict.
 */
private fun sameSweepLiquidityObservation(lhs: NativeKaspaUtxo, rhs: NativeKaspaUtxo): Boolean =
        lhs.amountSompi == rhs.amountSompi &&
            lhs.scriptPublicKeyHex.trim().lowercase(Locale.US) ==
                rhs.scriptPublicKeyHex.trim().lowercase(Locale.US) &&
            lhs.isCoinbase == rhs.isCoinbase

internal fun chatPaymentChangeOutputCount(
    settings: MessagingLiquiditySettings = MessagingLiquidityRuntimeSettings.current(),
): Int = settings.normalized.preparedUtxoCount

internal fun isSupportedPaymentChangeOutputCount(value: Int): Boolean =
        value == 4 || value == 8

/**
 * Sweeps need at least five times the minimum fee; null leaves other payments at the default.
 */
internal fun chatPaymentMinimumFeeMultiplier(isSweep: Boolean): Double? =
        if (isSweep) 5.0 else null

internal fun shouldRejectAddressOnlyDirectPayload(
    isAddressOnlyContact: Boolean,
    isMediaPayload: Boolean,
): Boolean = isAddressOnlyContact && isMediaPayload

/**
 * Never for group or non-text payloads; address-only contacts always take this route for text.
 */
internal fun shouldUseKasiaTextRoute(
    isGroupPayload: Boolean,
    isTextPayload: Boolean,
    isAddressOnlyContact: Boolean,
    preferencesPreferKasia: Boolean,
): Boolean =
        !isGroupPayload &&
                isTextPayload &&
                (isAddressOnlyContact || preferencesPreferKasia)

/**
 * Snapshots with conflicting data for one outpoint throw a retry exception, and every cached
 * pending output must appear unchanged in the node snapshot.
 */
internal fun buildSweepLiquidityCandidates(
    fetchedUtxos: List<NativeKaspaUtxo>,
    cachedPendingUtxos: List<NativeKaspaUtxo>,
): List<NativeKaspaUtxo> {
    val fetchedByOutpoint = linkedMapOf<String, NativeKaspaUtxo>()
    for (utxo in fetchedUtxos) {
        val key = sweepLiquidityOutpointKey(utxo)
        val existing = fetchedByOutpoint[key]
        if (existing != null && !sameSweepLiquidityObservation(existing, utxo)) {
            throw ChatPaymentSweepRetryException("conflicting_node_snapshot_outpoint")
        }
        // Keeps the highest DAA score; on a tie the first one seen stays.
        if (existing == null || utxo.blockDaaScore.toULong() > existing.blockDaaScore.toULong()) {
            fetchedByOutpoint[key] = utxo
        }
    }

    val pendingByOutpoint = linkedMapOf<String, NativeKaspaUtxo>()
    for (utxo in cachedPendingUtxos) {
        val key = sweepLiquidityOutpointKey(utxo)
        val existing = pendingByOutpoint[key]
        if (existing != null && !sameSweepLiquidityObservation(existing, utxo)) {
            throw ChatPaymentSweepRetryException("conflicting_cached_pending_outpoint")
        }
        if (existing == null || utxo.blockDaaScore.toULong() > existing.blockDaaScore.toULong()) {
            pendingByOutpoint[key] = utxo
        }
    }

    // Every cached pending output must appear in the node snapshot with the same observation.
    for ((key, pending) in pendingByOutpoint) {
        val confirmed = fetchedByOutpoint[key]
            ?: throw ChatPaymentSweepRetryException("pending_change_not_observed")
        if (!sameSweepLiquidityObservation(pending, confirmed)) {
            throw ChatPaymentSweepRetryException("pending_change_snapshot_mismatch")
        }
    }

    // Coinbase outputs are dropped, and outputs with a DAA score of zero go after all scored ones.
    val chronologicallyOrderable = fetchedByOutpoint.values
        .filter { !it.isCoinbase && it.blockDaaScore != 0uL }
        .sortedWith(sweepLiquidityComparator)
    val nodeReported = fetchedByOutpoint.values
        .filter { !it.isCoinbase && it.blockDaaScore == 0uL }
        .sortedWith(sweepLiquidityComparator)
    return chronologicallyOrderable + nodeReported
}

/**
 * Smallest amount first; ties are broken by lowercase tx id, then index.
 */
private val sweepLiquidityComparator: Comparator<NativeKaspaUtxo> = compareBy<NativeKaspaUtxo>
    { it.amountSompi }
    .thenBy { it.transactionIdHex.lowercase(Locale.ROOT) }
    .thenBy { it.index }

internal fun ensureNoActiveSweepInputReservations(
    fetchedUtxos: List<NativeKaspaUtxo>,
    reservedOutpointKeys: Set<String>,
) {
    if (reservedOutpointKeys.isEmpty()) return
    val normalizedReservations = reservedOutpointKeys.map { it.trim().lowercase(Locale.US) }.toSet()
    if (fetchedUtxos.any { sweepLiquidityOutpointKey(it) in normalizedReservations }) {
        throw ChatPaymentSweepRetryException("active_input_reservation")
    }
}

/**
 * Tx id "AB12" with index 3 gives "ab12:3".
 */
internal fun sweepLiquidityOutpointKey(utxo: NativeKaspaUtxo): String =
        "${utxo.transactionIdHex.trim().lowercase(Locale.ROOT)}:${utxo.index}"

/**
 * Sorting by tx id, then index, makes the result independent of input order.
 */
internal fun canonicalExactSweepUtxos(utxos: List<NativeKaspaUtxo>): List<NativeKaspaUtxo> =
        utxos
                .filterNot { it.isCoinbase }
                .distinctBy { sweepLiquidityOutpointKey(it) }
                .sortedWith(
                        compareBy<NativeKaspaUtxo> { it.transactionIdHex.trim().lowercase(Locale.US) }
                                .thenBy { it.index.toLong() },
                )

internal fun exactSweepInputFingerprint(utxos: List<NativeKaspaUtxo>): String {
    val canonical = canonicalExactSweepUtxos(utxos)
    require(canonical.isNotEmpty()) { "Exact sweep input snapshot is empty." }
    // Also fails when any input is coinbase, since those are filtered out above.
    require(canonical.size == utxos.size) { "Exact sweep input snapshot contains duplicates." }
    val material = buildString {
        append("alnemex-exact-recipient-sweep-inputs-v1\n")
        for (utxo in canonical) {
            append(utxo.transactionIdHex.trim().lowercase(Locale.US)).append(':')
                    .append(utxo.index).append(':')
                    .append(utxo.amountSompi).append(':')
                    .append(utxo.scriptPublicKeyHex.trim().lowercase(Locale.US))
                    .append('\n')
        }
    }.toByteArray(Charsets.UTF_8)
    // Hex-encoded SHA-256 (64 characters) of a versioned header followed by one line per input.
    return Hex.encode(MessageDigest.getInstance("SHA-256").digest(material))
}

private val acceptedAttachmentChainTxIdRegex = Regex("^[0-9a-f]{64}$")

private const val exactSweepFixedPointLimit = 16
