/*
 * Decides whether a delete or acknowledge control may act on a locally stored FAST message. Both
 * checks normalize addresses to trimmed lowercase. They require the row's direction, sender,
 * receiver and conversation id to agree with the active wallet and with the control's sender and
 * conversation. They then parse the stored envelope JSON and require its id and wallets to match
 * as well. Any blank field or unparsable envelope yields false rather than an exception.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

internal object FastDeleteActorPolicy {
    /**
     * An inbound target may only be deleted by its sender; the stored row and its
     * envelope must both match the control sender and the active wallet.
     */
    fun isAuthorized(
        actorAddress: String,
        controlSenderAddress: String,
        activeWalletAddress: String,
        controlConversationId: String,
        target: FastMessageEntity
    ): Boolean {
        val controlSender = normalizedDeleteAddress(controlSenderAddress) ?: return false
        val localAddress = normalizedDeleteAddress(activeWalletAddress) ?: return false
        val storedSender = normalizedDeleteAddress(target.senderAddress) ?: return false
        val storedReceiver = normalizedDeleteAddress(target.receiverAddress) ?: return false
        // The conversation id is only trimmed, not lowercased. It must match both the derived peer
        // id and the control's id exactly.
        val conversationId = target.conversationId.trim().takeIf(String::isNotEmpty) ?: return false
        // For inbound rows the peer is the sender. The row's conversation id must equal the id
        // derived from the stored sender, and the control must come from that same sender to the
        // local wallet.
        if (
            !target.direction.trim().equals(FastMessageDirection.Inbound.wireValue, ignoreCase = true) ||
            storedReceiver != localAddress ||
            conversationId != conversationIdForDeletePeer(storedSender) ||
            storedSender != controlSender ||
            conversationId != controlConversationId.trim()
        ) {
            return false
        }
        // The stored envelope is reparsed so that the wallets inside it, not only the row columns,
        // must agree. Malformed JSON or a failed parse returns false.
        val envelope = runCatching {
            FastMessageEnvelope.fromJson(JSONObject(target.encryptedEnvelope))
        }.getOrNull() ?: return false
        if (
            envelope.fastMessageId.trim().lowercase(Locale.US) !=
            target.fastMessageId.trim().lowercase(Locale.US)
        ) {
            return false
        }
        val payloadSender = normalizedDeleteAddress(envelope.fromWallet) ?: return false
        val payloadReceiver = normalizedDeleteAddress(envelope.toWallet) ?: return false
        // A blank actor normalizes to null and falls back to the control sender, so it passes. A
        // non-blank actor must equal the control sender.
        return payloadSender == controlSender &&
            payloadReceiver == localAddress &&
            (normalizedDeleteAddress(actorAddress) ?: controlSender) == controlSender
    }

    /**
     * An outbound target may only be acknowledged by its receiver; the stored row
     * and its envelope must both match the active wallet and the control sender.
     */
    fun isAckAuthorized(
        actorAddress: String,
        controlSenderAddress: String,
        activeWalletAddress: String,
        controlConversationId: String,
        target: FastMessageEntity
    ): Boolean {
        val controlSender = normalizedDeleteAddress(controlSenderAddress) ?: return false
        val localAddress = normalizedDeleteAddress(activeWalletAddress) ?: return false
        val storedSender = normalizedDeleteAddress(target.senderAddress) ?: return false
        val storedReceiver = normalizedDeleteAddress(target.receiverAddress) ?: return false
        val conversationId = target.conversationId.trim().takeIf(String::isNotEmpty) ?: return false
        // Mirror of the delete check. For outbound rows the local wallet is the sender, the
        // conversation id is derived from the stored receiver, and the control must come from that
        // receiver.
        if (
            !target.direction.trim().equals(FastMessageDirection.Outbound.wireValue, ignoreCase = true) ||
            storedSender != localAddress ||
            conversationId != conversationIdForDeletePeer(storedReceiver) ||
            storedReceiver != controlSender ||
            conversationId != controlConversationId.trim()
        ) {
            return false
        }
        val envelope = runCatching {
            FastMessageEnvelope.fromJson(JSONObject(target.encryptedEnvelope))
        }.getOrNull() ?: return false
        if (
            envelope.fastMessageId.trim().lowercase(Locale.US) !=
            target.fastMessageId.trim().lowercase(Locale.US)
        ) {
            return false
        }
        val payloadSender = normalizedDeleteAddress(envelope.fromWallet) ?: return false
        val payloadReceiver = normalizedDeleteAddress(envelope.toWallet) ?: return false
        return payloadSender == localAddress &&
            payloadReceiver == controlSender &&
            (normalizedDeleteAddress(actorAddress) ?: controlSender) == controlSender
    }

    /**
     * Builds "peer_" plus the first 24 hex characters of SHA-256 over the address bytes, 29
     * characters in total. Callers pass already normalized addresses, so case variants map to one
     * id.
     */
    private fun conversationIdForDeletePeer(address: String): String =
        "peer_" + MessageDigest.getInstance("SHA-256")
            .digest(address.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(24)

    /**
     * Whitespace-only input becomes null. Each caller treats that as a failed check, except for
     * the actor, where it means absent.
     */
    private fun normalizedDeleteAddress(address: String): String? =
        address.trim().lowercase(Locale.US).takeIf(String::isNotEmpty)
}
