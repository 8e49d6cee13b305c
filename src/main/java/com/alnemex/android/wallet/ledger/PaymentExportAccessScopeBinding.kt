/*
 * Ties an export request and format to the selected address commitments.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportAccessScopeBinding(
    val request: PaymentExportRequest,
    val format: PaymentExportFormat,
    val selectedAddressCommitments: List<String>,
)
