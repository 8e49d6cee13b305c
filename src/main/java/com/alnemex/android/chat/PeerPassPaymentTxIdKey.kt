/*
 * Reference to IndexerPayment's txId property, callable to read a payment's id.
 */
package com.alnemex.android.chat

private val peerPassPaymentTxIdKey = IndexerPayment::txId
