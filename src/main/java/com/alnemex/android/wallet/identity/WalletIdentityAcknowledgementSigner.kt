/*
 * Declares a contract that turns a message string into a signature string.
 */
package com.alnemex.android.wallet.identity

interface WalletIdentityAcknowledgementSigner {
    fun sign(message: String): String
}
