package com.alnemex.android.chat

import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.protocol.ContactRequestPayload
import java.util.Locale

class ContextualMessageLocalIngestor {

    private suspend fun applyContactRequestPayload(
        payload: ContactRequestPayload,
        walletAddress: String,
        peerAddress: String,
        conversationId: String,
        sourceTxId: String,
        updatedAtMillis: Long,
        requiresChainFunding: Boolean,
        authenticatedCapabilityEvidenceId: String? = null
    ) {
        // Trimmed and lowercased with Locale.US so every spelling of one address maps to the same
        // guard key, whatever the device locale.
        val normalizedPeer = peerAddress.trim().lowercase(Locale.US)
        // A blank peer address is silently ignored; no guard is taken and nothing is applied.
        if (normalizedPeer.isEmpty()) return
        // Serialize contact-request processing for this peer under its peer operation guard.
        DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedPeer) {
            applyContactRequestPayloadPeerLocked(
                payload = payload,
                walletAddress = walletAddress,
                normalizedPeer = normalizedPeer,
                conversationId = conversationId,
                sourceTxId = sourceTxId,
                updatedAtMillis = updatedAtMillis,
                requiresChainFunding = requiresChainFunding,
                authenticatedCapabilityEvidenceId = authenticatedCapabilityEvidenceId
            )
        }
    }

}
