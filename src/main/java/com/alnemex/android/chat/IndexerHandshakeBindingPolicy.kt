/*
 * Binds an indexer handshake to the local wallet and returns it with canonical addresses and the
 * authenticated peer, or null if any check fails. The checks run in this order: the direction, the
 * shape of the transaction id, address canonicalization, a shared network, distinct endpoints, the
 * wallet's role for the direction and the optional expected peer.
 */
package com.alnemex.android.chat

import java.util.Locale

object IndexerHandshakeBindingPolicy {

    fun bind(
        handshake: IndexerHandshake,
        walletAddress: String,
        direction: String,
        expectedPeerAddress: String? = null
    ): BoundIndexerHandshake? {
        val normalizedDirection = IndexerHandshakeDirection.fromWire(direction) ?: return null
        val normalizedTxId = handshake.txId.trim().lowercase(Locale.US)
        // Needs exactly 64 hex digits after trimming. An uppercase id passes once lowercased, but
        // a 63-character id fails.
        if (!transactionIdPattern.matches(normalizedTxId)) return null

        val canonicalWallet = KaspaPubKeyAddressBindingPolicy.canonicalOrNull(walletAddress) ?: return null
        val canonicalSender = KaspaPubKeyAddressBindingPolicy.canonicalOrNull(handshake.sender) ?: return null
        val canonicalReceiver = KaspaPubKeyAddressBindingPolicy.canonicalOrNull(handshake.receiver) ?: return null
        val canonicalExpectedPeer = expectedPeerAddress?.let {
            // This inner return exits bind, so an expected peer that is given but cannot be parsed
            // rejects the handshake.
            KaspaPubKeyAddressBindingPolicy.canonicalOrNull(it) ?: return null
        }
        if (!KaspaPubKeyAddressBindingPolicy.haveSameNetwork(
                *listOfNotNull(
                    canonicalWallet,
                    canonicalSender,
                    canonicalReceiver,
                    canonicalExpectedPeer
                ).toTypedArray()
            )
        ) {
            return null
        }
        if (canonicalSender == canonicalReceiver) return null

        // Inbound puts the wallet as receiver, so the sender is the peer. Outbound puts the wallet
        // as sender, so the receiver is the peer.
        val authenticatedPeer = when (normalizedDirection) {
            IndexerHandshakeDirection.Inbound -> {
                if (canonicalReceiver != canonicalWallet || canonicalSender == canonicalWallet) return null
                canonicalSender
            }
            IndexerHandshakeDirection.Outbound -> {
                if (canonicalSender != canonicalWallet || canonicalReceiver == canonicalWallet) return null
                canonicalReceiver
            }
        }
        if (authenticatedPeer == canonicalWallet ||
            (canonicalExpectedPeer != null && authenticatedPeer != canonicalExpectedPeer)
        ) {
            return null
        }
        return BoundIndexerHandshake(
            handshake.copy(
                txId = normalizedTxId,
                sender = canonicalSender,
                receiver = canonicalReceiver
            ),
            canonicalWallet,
            authenticatedPeer,
            normalizedDirection
        )
    }

    private val transactionIdPattern = Regex("^[0-9a-f]{64}$")
}
