/*
 * Holds, as one immutable value, the wallet, document, derivation and address fields of a payment
 * export's ownership authorization.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

/**
 * As a data class, two instances are equal only when all thirteen fields match.
 */
data class PaymentExportOwnershipAuthorization(
    val walletRootId: String,
    val scopeId: String,
    val documentSha256: String,
    val proofSetSha256: String,
    val format: PaymentExportFormat,
    val derivationSchemeVersion: Int,
    val account: Int,
    val chain: Int,
    val index: Int,
    val network: KaspaNetwork,
    val address: String,
    val publicKeyHex: String,
    val addressCommitment: String,
)
