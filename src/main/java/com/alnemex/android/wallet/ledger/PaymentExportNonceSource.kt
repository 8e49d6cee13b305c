/*
 * Supplies nonce strings on demand; the fun interface allows lambda implementations.
 */
package com.alnemex.android.wallet.ledger

fun interface PaymentExportNonceSource {
    fun nextNonce(): String
}
