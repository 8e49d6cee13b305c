/*
 * One address's public key and hex signature, written into the encoded bundle.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportOwnershipProof(
    val address: String,
    val publicKeyHex: String,
    val signatureHex: String
)
