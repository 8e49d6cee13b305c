/*
 * Signs a text message with a hex private key; a lambda can implement it.
 */
package com.alnemex.android.wallet.ledger

fun interface PaymentExportPersonalMessageSigner {
    fun sign(privateKeyHex: String, message: String): String
}
