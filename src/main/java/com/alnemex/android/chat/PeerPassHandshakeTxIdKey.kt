/*
 * Reference to IndexerHandshake's txId property, callable to read a handshake's id.
 */
package com.alnemex.android.chat

private val peerPassHandshakeTxIdKey = IndexerHandshake::txId
