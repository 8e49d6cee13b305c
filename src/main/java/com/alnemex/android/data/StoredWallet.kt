/*
 * Holds a wallet's mnemonic, key pair, address, network and creation timestamp.
 */
package com.alnemex.android.data

data class StoredWallet(
    val mnemonic: String,
    val privateKeyHex: String,
    val publicKeyHex: String,
    val address: String,
    val network: String,
    val createdAtMillis: Long,
)
