/*
 * Supplies session nonces as raw bytes, one per nextNonce call.
 */
package com.alnemex.android.wallet

interface WalletSessionNonceSource {
    fun nextNonce(): ByteArray
}
