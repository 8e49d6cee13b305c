/*
 * Holds a private and public key as hex strings together with an address string.
 */
package com.alnemex.android.core

data class NativeWalletMaterial(
    val privateKeyHex: String,
    val publicKeyHex: String,
    val address: String,
)
