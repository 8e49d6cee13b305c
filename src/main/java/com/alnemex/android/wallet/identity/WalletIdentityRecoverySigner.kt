/*
 * Single-method interface that turns a message string into a signature string.
 */
package com.alnemex.android.wallet.identity

fun interface WalletIdentityRecoverySigner {
    fun sign(message: String): String
}
