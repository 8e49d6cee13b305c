/*
 * Private to this file; reads txId from any IndexerHandshake passed in.
 */
package com.alnemex.android.chat

private val peerPassHandshakeTxIdSelector = IndexerHandshake::txId
