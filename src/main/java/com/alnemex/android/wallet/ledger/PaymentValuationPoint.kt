/*
 * Holds one numbered revision of a payment event's unit price in a quote currency, along with its
 * source, method, hashes and timestamps; PaymentValuationCanonical decides whether it is valid.
 */
package com.alnemex.android.wallet.ledger

data class PaymentValuationPoint(
    val valuationId: String, val revisionSha256: String, val walletRootId: String, val eventId: String, val quoteCurrency: String, val unitPrice: PaymentExactDecimal, val source: PaymentValuationSource, val method: PaymentValuationMethod, val sourceReference: String?, val evidenceSha256: String,
    val originalValue: String, val priceTimestampMillis: Long, val capturedAtMillis: Long, val timeZoneOffsetMinutes: Int,
    val revision: Int, val previousRevisionSha256: String?
) {
    /**
     * Has no backing field, so it is re-evaluated on every read and is left out of equals,
     * hashCode and copy.
     */
    val isValid: Boolean get() = PaymentValuationCanonical.pointIsValid(this)
}
