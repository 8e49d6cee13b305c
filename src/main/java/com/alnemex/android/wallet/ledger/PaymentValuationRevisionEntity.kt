/*
 * Holds one stored revision of a payment valuation as an immutable record; each revision carries
 * its own SHA-256 digest and a nullable digest for the revision before it.
 */
package com.alnemex.android.wallet.ledger

/**
 * As a data class, equality and hashCode cover all seventeen fields, and the unit price is kept as
 * a String coefficient with a separate Int scale.
 */
data class PaymentValuationRevisionEntity(
    val walletRootId: String,
    val valuationId: String,
    val revision: Int,
    val revisionSha256: String,
    val eventId: String,
    val quoteCurrency: String,
    val unitPriceCoefficient: String,
    val unitPriceScale: Int,
    val source: String,
    val method: String,
    val sourceReference: String?,
    val evidenceSha256: String,
    val originalValue: String,
    val priceTimestampMillis: Long,
    val capturedAtMillis: Long,
    val timeZoneOffsetMinutes: Int,
    val previousRevisionSha256: String?,
)
