/*
 * Groups a wallet root binding with its quote currency, output scale and a
 * PaymentExportProductCoordinator.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportProductSession(
    val binding: PaymentExportWalletRootBinding,
    val quoteCurrency: String,
    val outputScale: Int,
    val coordinator: PaymentExportProductCoordinator,
)
