/*
 * Holds one payment valuation as plain values, and a new draft starts at revision zero with no
 * previous revision hash unless given.
 */
package com.alnemex.android.wallet.ledger

/**
 * As a data class, equality covers every field, so drafts differing only in revision compare
 * unequal.
 */
data class PaymentValuationDraft(
    val quoteCurrency: String,
    val unitPrice: PaymentExactDecimal,
    val source: PaymentValuationSource,
    val method: PaymentValuationMethod,
    val sourceReference: String?,
    val evidenceSha256: String,
    val originalValue: String,
    val priceTimestampMillis: Long,
    val capturedAtMillis: Long,
    val timeZoneOffsetMinutes: Int,
    val revision: Int = 0,
    val previousRevisionSha256: String? = null
)
