/*
 * Holds one finished payment export: its settings, its reporting period, a summary and the
 * per-transaction rows, identified by a fixed schema name and version.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

data class PaymentExportDocument(
    val privacyLevel: PaymentExportPrivacyLevel,
    val network: KaspaNetwork,
    val quoteCurrency: String,
    val periodStartMillis: Long,
    val periodEndExclusiveMillis: Long,
    val exportedAtMillis: Long,
    val outputScale: Int,
    val summary: PaymentExportSummary,
    val transactions: List<PaymentExportTransaction>,
) {
    /**
     * schema and schemaVersion sit on the companion rather than on each instance, so every
     * document shares one identifier and version 1.
     */
    companion object {
        const val schema: String = "alnemex_private_payment_export"
        const val schemaVersion: Int = 1
    }
}
