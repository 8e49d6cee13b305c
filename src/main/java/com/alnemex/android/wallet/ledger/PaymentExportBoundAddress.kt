/*
 * Ties an address to its public key hex and to its derivation scheme version, account, chain and
 * index.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportBoundAddress(
    val address: String,
    val publicKeyHex: String,
    val derivationSchemeVersion: Int,
    val account: Int,
    val chain: Int,
    val index: Int,
)
