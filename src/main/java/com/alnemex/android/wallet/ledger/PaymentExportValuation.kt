/*
 * Pairs an exact unit price and fiat value with the valuation source, method, price time and
 * optional evidence.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportValuation(
    val unitPrice: PaymentExactDecimal,
    val fiatValue: PaymentExactDecimal,
    val source: PaymentValuationSource,
    val method: PaymentValuationMethod,
    val priceTimestampMillis: Long,
    val evidence: PaymentExportValuationEvidence?,
)
