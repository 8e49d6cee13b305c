package com.alnemex.android.wallet.ledger

/** Export document together with its access scope and format. */
data class PreparedPaymentExport(
    val scope: PaymentExportAccessScope,
    val document: PaymentExportDocument,
    val format: PaymentExportFormat,
)
