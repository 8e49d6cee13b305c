package com.alnemex.android.chat

// Pairs an IndexerHandshake with the wallet address, peer address and direction it belongs to.
data class BoundIndexerHandshake(
    val handshake: IndexerHandshake,
    val walletAddress: String,
    val peerAddress: String,
    val direction: IndexerHandshakeDirection
)
