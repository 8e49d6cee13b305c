/*
 * Decides whether a delete acknowledgement may target a stored message. It returns that message's
 * pending or confirmed delete state, or null when any check fails. Values are trimmed and
 * lowercased, and the target id must be 64 hex digits equal to the message's own id. The message
 * must be outbound, sent by the active wallet, and in the conversation derived from the
 * authenticated peer.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.MessageEntity
import java.security.MessageDigest
import java.util.Locale

internal object ChainDeleteAckTargetAuthority {
    fun authorize(
        targetTxId: String,
        actorAddress: String,
        authenticatedPeerAddress: String,
        activeWalletAddress: String,
        controlConversationId: String,
        target: MessageEntity,
        requireExplicitActor: Boolean
    ): ChainDeleteAckTargetState? {
        val normalizedTarget = normalizedDeleteAuthorityValue(targetTxId) ?: return null
        // Lowercasing first lets uppercase hex pass, while any other length or character rejects.
        if (normalizedTarget.length != 64 ||
            !normalizedTarget.all { it in '0'..'9' || it in 'a'..'f' }
        ) {
            return null
        }
        val targetChainId = normalizedDeleteAuthorityValue(target.txId) ?: return null
        val peer = normalizedDeleteAuthorityValue(authenticatedPeerAddress) ?: return null
        val wallet = normalizedDeleteAuthorityValue(activeWalletAddress) ?: return null
        val targetSender = normalizedDeleteAuthorityValue(target.senderAddress) ?: return null
        // Conversation ids are only trimmed, so they compare case-sensitively.
        val targetConversation = target.conversationId.trim().takeIf { it.isNotEmpty() } ?: return null
        val controlConversation = controlConversationId.trim().takeIf { it.isNotEmpty() } ?: return null
        val targetState = when (target.payloadType.trim().lowercase(Locale.US)) {
            "alnemex/delete-pending" -> ChainDeleteAckTargetState.Pending
            "alnemex/delete-confirmed" -> ChainDeleteAckTargetState.Confirmed
            else -> return null
        }
        if (targetChainId != normalizedTarget) return null
        if (!target.direction.trim().equals("outbound", ignoreCase = true)) {
            return null
        }
        if (targetSender != wallet) return null
        if (targetConversation != controlConversation) return null
        // Both conversations must equal the one hashed from the peer's address.
        if (targetConversation != conversationIdForDeleteAuthorityPeer(peer)) return null
        val actor = normalizedDeleteAuthorityValue(actorAddress)
        // A blank actor counts as absent, which is allowed only when requireExplicitActor is
        // false.
        if (requireExplicitActor && actor == null) return null
        if (actor != null && actor != peer) return null
        return targetState
    }

    private fun conversationIdForDeleteAuthorityPeer(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(address.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        // Keeps 24 hex characters, i.e. 12 digest bytes, after the peer_ prefix.
        return "peer_${hex.take(24)}"
    }

    private fun normalizedDeleteAuthorityValue(value: String?): String? {
        return value?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
    }
}
