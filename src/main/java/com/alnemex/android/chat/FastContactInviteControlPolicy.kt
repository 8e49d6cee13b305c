package com.alnemex.android.chat

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.protocol.ContactRequestPayload
import com.alnemex.android.protocol.ContactRequestResponsePayload

/**
 * Decides whether a contact invite control payload that arrived over Fast from [peerAddress] fits
 * this wallet. The peer is the authenticated sender, so it stands as the wire sender.
 */
object FastContactInviteControlPolicy {
    fun isExpectedInbound(
        payload: ContactRequestPayload,
        walletAddress: String,
        peerAddress: String,
        responseBoundaryRows: List<ContactRequestEntity>,
    ): Boolean {
        if (!ContactRequestWireBindingPolicy.isExpected(payload, walletAddress, peerAddress, peerAddress, "inbound")) {
            return false
        }
        if (payload !is ContactRequestResponsePayload) return true
        // A response only answers a request this wallet sent to the peer.
        val requestKey = payload.requestKey?.trim()?.ifEmpty { null }
        return responseBoundaryRows.any { row ->
            ContactRequestDirection.canonical(row.direction) == ContactRequestDirection.Outgoing &&
                (requestKey == null || row.requestKey == requestKey)
        }
    }
}
