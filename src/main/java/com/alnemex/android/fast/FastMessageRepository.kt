package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.wallet.DirectChatLocalAuthorityController
import com.alnemex.android.wallet.WalletSummary
import java.util.Locale

/**
 * All four fields are trimmed and compared case-insensitively. An inbound row with the same id
 * never matches.
 */
internal fun FastMessageEntity.isOutboundOwnedBy(handoff: FastLocalFinalizationHandoff): Boolean =
    fastMessageId.trim().equals(handoff.fastMessageId, ignoreCase = true) &&
        direction.trim().equals(FastMessageDirection.Outbound.wireValue, ignoreCase = true) &&
        senderAddress.trim().equals(handoff.wireSenderAddress, ignoreCase = true) &&
        receiverAddress.trim().equals(handoff.wireRecipientAddress, ignoreCase = true)

internal fun FastMessageEnvelope.toEntity(
    conversationId: String,
    direction: FastMessageDirection,
    status: FastMessageStatus,
    localPreviewText: String?,
    receivedAtMillis: Long?,
    readAtMillis: Long?,
    senderAddressOverride: String? = null,
    receiverAddressOverride: String? = null
): FastMessageEntity {
    val json = toJson()
    // If this guard throws, no entity is built and nothing is stored.
    FastMessageEnvelopeGuards.requireFastOnly(json)
    return FastMessageEntity(
        fastMessageId = fastMessageId,
        conversationId = conversationId,
        senderAddress = senderAddressOverride ?: fromWallet,
        receiverAddress = receiverAddressOverride ?: toWallet,
        direction = direction.wireValue,
        payloadKind = payloadKind,
        deliveryKind = deliveryKind.wireValue,
        envelopeJson = toCanonicalJson(),
        localPlaintextPreview = localPreviewText?.trim()?.takeIf { it.isNotEmpty() },
        envelopeRef = envelopeRef,
        routeAlias = routeAlias,
        status = status.wireValue,
        createdAtMillis = createdAtMillis,
        expiresAtMillis = expiresAtMillis,
        receivedAtMillis = receivedAtMillis,
        readAtMillis = readAtMillis
    )
}

internal fun bindFastObservedReadAuthority(
    message: FastMessageEntity,
    wallet: WalletSummary?,
    authority: DirectChatLocalAuthorityController
): FastObservedReadAuthority? {
    // Lowercasing with Locale.US makes " AB1 " and "ab1" bind the same authority.
    val normalizedMessageId = message.fastMessageId.normalizedAuthorityMessageId()
    val conversationAddress = message.localWalletAddressForAuthority()
    // A row with an empty id, or whose direction is neither inbound nor outbound, gets no
    // authority.
    if (normalizedMessageId.isEmpty() || conversationAddress.isNullOrBlank()) return null
    val token = authority.bindSummary(wallet, conversationAddress) ?: return null
    return FastObservedReadAuthority(
        normalizedFastMessageId = normalizedMessageId,
        localAuthority = token
    )
}

private fun String.normalizedAuthorityMessageId(): String =
    trim().lowercase(Locale.US)

private fun String.isFastMediaPayloadKind(): Boolean =
    when (trim().lowercase(Locale.US)) {
        "image", "video", "audio", "file", "pdf" -> true
        else -> false
    }

// The local wallet is the receiver for inbound rows and the sender for outbound rows.
private fun FastMessageEntity.localWalletAddressForAuthority(): String? {
    // The direction is trimmed and lowercased, so "Inbound " still resolves to the receiver
    // address.
    val value = when (direction.trim().lowercase(Locale.US)) {
        FastMessageDirection.Inbound.wireValue -> receiverAddress
        FastMessageDirection.Outbound.wireValue -> senderAddress
        else -> null
    }?.trim()?.lowercase(Locale.US)
    return value?.takeIf { it.isNotEmpty() }
}
