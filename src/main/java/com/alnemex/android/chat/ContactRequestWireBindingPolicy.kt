/*
 * Checks whether a decoded contact-request payload fits the wallet, peer and wire sender it
 * arrived with. isExpected canonicalizes all three addresses through
 * KaspaPubKeyAddressBindingPolicy and requires a distinct wallet and peer on one network. It then
 * takes the counterpart from the direction and checks the payload's address fields against sender
 * and counterpart. Any address that does not canonicalize, or any unknown direction, yields false.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.ContactRequestHintPayload
import com.alnemex.android.protocol.ContactRequestOpenPayload
import com.alnemex.android.protocol.ContactRequestPayload
import com.alnemex.android.protocol.ContactRequestQuarantineAckPayload
import com.alnemex.android.protocol.ContactRequestRequestPayload
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.ContactRequestRetractPayload
import java.util.Locale

object ContactRequestWireBindingPolicy {
    fun isExpected(
        payload: ContactRequestPayload,
        walletAddress: String,
        peerAddress: String,
        wireSenderAddress: String,
        direction: String,
    ): Boolean {
        val wallet = walletAddress.canonicalOrNull() ?: return false
        val peer = peerAddress.canonicalOrNull() ?: return false
        val sender = wireSenderAddress.canonicalOrNull() ?: return false
        // This rejects a conversation with oneself and any mix of networks among the three
        // addresses.
        if (wallet == peer || !KaspaPubKeyAddressBindingPolicy.haveSameNetwork(wallet, peer, sender)) {
            return false
        }

        // Inbound traffic must come from the peer, outbound from the wallet; the other side is the counterpart.
        val counterpart = when (direction.trim().lowercase(Locale.US)) {
            "inbound" -> {
                if (sender != peer) return false
                wallet
            }

            "outbound" -> {
                if (sender != wallet) return false
                peer
            }

            else -> return false
        }

        // Requester-driven payloads must name the sender as requester and the counterpart as
        // target, and a response must name the sender as responder and the counterpart as
        // requester. For example, an inbound open from peer P to wallet W passes only if its
        // requester is P and its target is W.
        return when (payload) {
            is ContactRequestOpenPayload ->
                requesterInitiated(payload.requesterAddress, payload.targetAddress, sender, counterpart)
            is ContactRequestRequestPayload -> {
                // A request with no target is rejected rather than matched on the requester alone.
                val target = payload.targetAddress ?: return false
                requesterInitiated(payload.requesterAddress, target, sender, counterpart)
            }
            is ContactRequestRetractPayload ->
                requesterInitiated(payload.requesterAddress, payload.targetAddress, sender, counterpart)
            is ContactRequestQuarantineAckPayload ->
                requesterInitiated(payload.requesterAddress, payload.targetAddress, sender, counterpart)
            is ContactRequestResponsePayload ->
                payload.responderAddress.canonicalOrNull() == sender &&
                    payload.requesterAddress.canonicalOrNull() == counterpart
            is ContactRequestHintPayload -> payload.matches(sender, counterpart)
        }
    }

    private fun requesterInitiated(
        requester: String,
        target: String,
        wireSender: String,
        otherParty: String,
    ): Boolean =
        requester.canonicalOrNull() == wireSender && target.canonicalOrNull() == otherParty

    /**
     * Every claim that is present must canonicalize, or the hint fails. If the sender is the
     * requester, the counterpart must be the target or the responder; if the sender is the
     * responder, the counterpart must be the requester. With no claims, null never equals the
     * canonical sender, so the result is false.
     */
    private fun ContactRequestHintPayload.matches(sender: String, counterpart: String): Boolean {
        val senderClaim = senderAddress?.let { it.canonicalOrNull() ?: return false }
        if (senderClaim != null && senderClaim != sender) return false
        val requesterClaim = requesterAddress?.let { it.canonicalOrNull() ?: return false }
        val responderClaim = responderAddress?.let { it.canonicalOrNull() ?: return false }
        val targetClaim = targetAddress?.let { it.canonicalOrNull() ?: return false }
        return when {
            requesterClaim == sender ->
                targetClaim == counterpart || responderClaim == counterpart
            responderClaim == sender ->
                requesterClaim == counterpart
            else -> false
        }
    }

    /**
     * A null input stays null, so an absent field never equals a canonical address.
     */
    private fun String?.canonicalOrNull(): String? =
        this?.let(KaspaPubKeyAddressBindingPolicy::canonicalOrNull)
}
