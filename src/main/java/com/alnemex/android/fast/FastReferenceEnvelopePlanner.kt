/*
 * Builds a reference-delivery envelope. Wallets and the payload kind are trimmed and lowercased,
 * and the encrypted part is built by FastTextEnvelopePlanner.
 */
package com.alnemex.android.fast

import java.util.UUID

object FastReferenceEnvelopePlanner {
    /**
     * routeAlias and envelopeRef pass through unchanged, and a null envelopeRef stays null.
     * Without fastMessageId, each call creates a new id of "fast_" plus a random UUID, so retries
     * that need a stable id must pass one in.
     */
    fun referenceEnvelope(
        senderWallet: String,
        receiverWallet: String,
        routeAlias: String,
        payloadKind: String,
        encryptedHex: String,
        recipientPublicKeyHex: String,
        createdAtMillis: Long,
        envelopeRef: String?,
        fastMessageId: String? = null
    ): FastMessageEnvelope =
        FastMessageEnvelope.create(
            fromWallet = senderWallet.trim().lowercase(),
            toWallet = receiverWallet.trim().lowercase(),
            payloadKind = payloadKind.trim().lowercase(),
            deliveryKind = FastMessageDeliveryKind.Reference,
            encrypted = FastTextEnvelopePlanner.encryptedEnvelope(
                encryptedHex = encryptedHex,
                recipientPublicKeyHex = recipientPublicKeyHex
            ),
            routeAlias = routeAlias,
            createdAtMillis = createdAtMillis,
            // Seven days after creation.
            expiresAtMillis = createdAtMillis + 604800000L,
            envelopeRef = envelopeRef,
            fastMessageId = fastMessageId ?: "fast_${UUID.randomUUID()}"
        )
}
