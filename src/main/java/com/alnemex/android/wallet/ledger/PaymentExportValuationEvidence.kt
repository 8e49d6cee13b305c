/*
 * Records where a valuation came from: revision and evidence hashes, the original value, capture
 * time with its zone offset, a revision number and an optional previous-revision hash.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportValuationEvidence(
    val valuationId: String,
    val revisionSha256: String,
    val sourceReference: String?,
    val evidenceSha256: String,
    val originalValue: String,
    val capturedAtMillis: Long,
    val timeZoneOffsetMinutes: Int,
    val revision: Int,
    val previousRevisionSha256: String?,
)
