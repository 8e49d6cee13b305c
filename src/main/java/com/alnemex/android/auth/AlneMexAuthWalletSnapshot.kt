/*
 * An immutable value holding a wallet's address, hex public key and network, compared by value.
 */
package com.alnemex.android.auth

data class AlneMexAuthWalletSnapshot(
    val address: String,
    val publicKeyHex: String,
    val network: String,
)
