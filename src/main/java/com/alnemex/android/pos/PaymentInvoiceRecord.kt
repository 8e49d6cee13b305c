/*
 * Holds one payment invoice as plain values: recipient and document details, the amount in sompi,
 * payment state and optional links. Only effectiveStatus computes anything, trimming and
 * lowercasing the raw status, so " Paid " becomes "paid".
 */
package com.alnemex.android.pos

/**
 * The amount is a ULong, so it cannot be negative. Fiat totals, exchange rates and timestamps stay
 * as nullable strings that are never parsed here, so callers must handle null and convert them
 * themselves.
 */
data class PaymentInvoiceRecord(
    val invoiceId: String,
    val title: String,
    val merchantDisplayName: String,
    val recipientAddress: String,
    val invoiceDate: String?,
    val recipientName: String?,
    val recipientTaxId: String?,
    val recipientPostalAddress: String?,
    val lineItemDescriptions: List<String>,
    val amountSompi: ULong,
    val memo: String,
    val status: String,
    val network: String,
    val invoiceNumber: String?,
    val documentCurrency: String?,
    val checkoutDisplayCurrency: String?,
    val documentGrossTotal: String?,
    val documentGrossTotalEUR: String?,
    val documentGrossTotalUSD: String?,
    val exchangeRateFiatPerKas: String?,
    val exchangeRateEURPerKas: String?,
    val exchangeRateUSDPerKas: String?,
    val exchangeRateSource: String?,
    val exchangeRateFetchedAt: String?,
    val hasDocument: Boolean,
    val documentOriginalFilename: String?,
    val documentPublicUrl: String?,
    val transactionId: String?,
    val paidAt: String?,
    val paidByAddress: String?,
    val publicUrl: String?,
    val deepLinkUrl: String?,
    val kaspaPaymentUri: String?
) {
    // Normalized status; a blank status counts as "open".
    val effectiveStatus: String
        get() = status.trim().lowercase().ifBlank { "open" }
}
