/*
 * Holds, as one value, the hashes, wallet and scope identifiers, and address key data describing
 * one payment export to be signed for ownership.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

data class PaymentExportOwnershipSigningRequest(
    val walletRootId: String,
    val scopeId: String,
    val documentSha256: String,
    val proofSetSha256: String,
    val format: PaymentExportFormat,
    val network: KaspaNetwork,
    val address: String,
    val publicKeyHex: String,
    val addressCommitment: String,
)
