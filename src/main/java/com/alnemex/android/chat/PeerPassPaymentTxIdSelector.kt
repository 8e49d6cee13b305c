/*
 * Private to this file; reads txId from any IndexerPayment passed in.
 */
package com.alnemex.android.chat

private val peerPassPaymentTxIdSelector = IndexerPayment::txId
