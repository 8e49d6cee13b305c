/*
 * Pairs a txId with an optional output index, visible only inside the module.
 */
package com.alnemex.android.wallet.ledger

internal data class PaymentExportTransactionIdentity(
    val txId: String,
    val outputIndex: Int?,
)
