/*
 * An address and hex public key pair fed into the proof-set hash.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportOwnershipKeyDescriptor(
    val address: String,
    val publicKeyHex: String
)
