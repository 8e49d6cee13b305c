/*
 * Finds the newest creation time among inbound messages that count as visible activity. Push,
 * internal and indexer payload types are dropped, except indexer-payment, along with
 * delete-control fast kinds, payloads flagged internal and contact requests.
 * latestVisibleInboundMessageEvidence filters each list with its predicate and reports both maxima
 * together. isVisibleInboundFastActivityPayload is also callable on its own.
 */
package com.alnemex.android.push

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.util.Locale

/**
 * Each field is null when its list is empty or no message passes. For example, visible inbound
 * messages at 100 and 250 plus an internal one at 300 yield 250.
 */
internal fun latestVisibleInboundMessageEvidence(
    normalMessages: List<MessageEntity>,
    fastMessages: List<FastMessageEntity>,
): AlneMexPeerActivityMessageEvidence = AlneMexPeerActivityMessageEvidence(
    latestNormalMessageAtMillis = normalMessages
        .asSequence()
        .filter(::isVisibleInboundActivityMessage)
        .maxOfOrNull(MessageEntity::createdAtMillis),
    latestFastMessageAtMillis = fastMessages
        .asSequence()
        .filter(::isVisibleInboundFastActivityMessage)
        .maxOfOrNull(FastMessageEntity::createdAtMillis),
)

private fun isVisibleInboundActivityMessage(message: MessageEntity): Boolean {
    // Direction is trimmed and compared case-insensitively, so " Inbound " passes; any other
    // direction is rejected before parsing.
    if (!message.direction.trim().equals("inbound", ignoreCase = true)) return false

    val payloadType = message.payloadType.trim().lowercase(Locale.US)
    // The type is matched on its trimmed, US-locale lowercased form, so "AlneMex/Push-x" is
    // excluded too; of the indexer types, only exactly "alnemex/indexer-payment" survives.
    if (
        payloadType.startsWith("alnemex/push-") ||
        payloadType.startsWith("alnemex/internal-") ||
        (
            payloadType.startsWith("alnemex/indexer-") &&
                payloadType != "alnemex/indexer-payment"
            )
    ) {
        return false
    }

    // A parse failure becomes null instead of throwing, so an unparseable payload can still count
    // as visible if the remaining checks pass.
    val parsed = runCatching {
        AlneMexChatPayload.parse(message.payload)
    }.getOrNull()
    if (parsed?.isInternal == true) return false
    if (ContactRequestPayloadCodec.isContactRequestType(parsed?.type)) return false

    // Non-positive timestamps are excluded so they never become the reported maximum.
    return message.createdAtMillis > 0L
}

private fun isVisibleInboundFastActivityMessage(message: FastMessageEntity): Boolean {
    if (!message.direction.trim().equals("inbound", ignoreCase = true)) return false
    if (
        !isVisibleInboundFastActivityPayload(
            payloadKind = message.payloadKind,
            localPreviewText = message.localPreviewText,
        )
    ) {
        return false
    }
    return message.createdAtMillis > 0L
}

/**
 * A fast message is judged by its kind and by its preview text parsed as a chat payload. A null or
 * blank preview skips parsing, so only the kind check and a contact-request check on a null type
 * remain.
 */
internal fun isVisibleInboundFastActivityPayload(
    payloadKind: String,
    localPreviewText: String?,
): Boolean {
    val normalizedKind = payloadKind.trim().lowercase(Locale.US)
    if (
        normalizedKind == "internal" ||
        normalizedKind in fastControlPayloadKinds
    ) {
        return false
    }

    val parsed = localPreviewText
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { runCatching { AlneMexChatPayload.parse(it) }.getOrNull() }
    if (parsed?.isInternal == true) return false
    return !ContactRequestPayloadCodec.isContactRequestType(parsed?.type)
}

/**
 * These are compared against the trimmed, lowercased kind, so "Delete-Pending" is also excluded.
 */
private val fastControlPayloadKinds = setOf(
    "delete-pending",
    "delete-received",
    "delete-confirmed",
    "delete-failed",
)
