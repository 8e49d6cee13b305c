/*
 * Recognises handshake messages from either their payload type or their JSON body, sorts them into
 * request or response, and maps a handshake onto contact-request coordinates. All payload parsing
 * goes through org.json, and any parse failure yields false or null instead of throwing.
 * coordinatesFor takes the same request-versus-response distinction as a plain boolean.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestStatus
import org.json.JSONObject

object KasiaContactRequestState {
    fun isKasiaHandshakePayload(payloadType: String?, payload: String?): Boolean {
        // A null type becomes empty, so a missing type falls through to the body check; the type
        // match ignores case and surrounding spaces.
        val normalizedType = payloadType?.trim()?.lowercase().orEmpty()
        if (
            normalizedType == "alnemex/handshake" ||
            normalizedType == "alnemex/indexer-handshake"
        ) {
            return true
        }

        // The body's type field must be exactly "handshake" after trimming and lowercasing;
        // unparseable or null input gives null here and so false.
        return handshakeType(payload) == "handshake"
    }

    fun isHandshakeResponsePayload(payload: String?): Boolean =
        runCatching {
            // A null payload becomes "", which fails to parse and yields false; a missing
            // isResponse also yields false.
            JSONObject(payload.orEmpty()).optBoolean("isResponse", false)
        }.getOrDefault(false)

    fun classifyHandshakePayload(payload: String?): KasiaHandshakeRequestClassification? {
        val json = runCatching { JSONObject(payload.orEmpty()) }.getOrNull() ?: return null
        // Compares case-insensitively without lowercasing; a missing type reads as "" and is
        // rejected.
        if (!json.optString("type").trim().equals("handshake", ignoreCase = true)) {
            return null
        }

        return if (json.optBoolean("isResponse", false)) {
            KasiaHandshakeRequestClassification.Response
        } else {
            KasiaHandshakeRequestClassification.Request
        }
    }

    fun classificationForAuthoritativeIngest(
        direction: String,
        decryptedPlaintext: String?,
        previousPayloadType: String?,
        previousPlaintext: String?,
    ): KasiaHandshakeRequestClassification? {
        // Only inbound messages use the freshly decrypted plaintext. Otherwise the stored
        // plaintext is used, and only when the stored type was exactly "alnemex/handshake".
        if (direction.trim().equals("inbound", ignoreCase = true)) {
            val decryptedClassification = classifyHandshakePayload(decryptedPlaintext)
            if (decryptedClassification != null) {
                return decryptedClassification
            }
        }

        // Reached for outbound messages, or for inbound ones whose decrypted text is not a
        // handshake.
        return if (previousPayloadType?.trim()?.lowercase().orEmpty() == "alnemex/handshake") {
            classifyHandshakePayload(previousPlaintext)
        } else {
            null
        }
    }

    /**
     * Canonical orientation for a preserved Kasia handshake message:
     * response+outbound and request+inbound mean the peer requested the current wallet.
     */
    fun coordinatesFor(
        walletAddress: String,
        peerAddress: String,
        direction: String,
        isResponse: Boolean,
    ): KasiaContactRequestCoordinates {
        val wallet = walletAddress.trim().lowercase()
        val peer = peerAddress.trim().lowercase()
        val outbound = direction.trim().equals("outbound", ignoreCase = true)
        // Example: an outbound response or an inbound request means the peer asked this wallet, so
        // the peer becomes requester; an outbound request makes the wallet requester. Any
        // direction other than "outbound" counts as inbound.
        val walletIsRecipient = (isResponse && outbound) || (!isResponse && !outbound)
        val ownerAddress = if (walletIsRecipient) peer else wallet
        val counterpartyAddress = if (walletIsRecipient) wallet else peer

        return KasiaContactRequestCoordinates(
            requesterAddress = ownerAddress,
            targetAddress = counterpartyAddress,
            direction = if (ownerAddress == wallet) {
                ContactRequestDirection.Outgoing
            } else {
                ContactRequestDirection.Incoming
            },
            status = if (isResponse) ContactRequestStatus.Accepted else ContactRequestStatus.Pending,
        )
    }

    private fun handshakeType(payload: String?): String? =
        runCatching {
            JSONObject(payload.orEmpty())
                .optString("type")
                .trim()
                .lowercase()
                .takeIf(String::isNotEmpty)
        }.getOrNull()
}
