/*
 * Holds a stored valuation row, tracking its latest revision number and that revision's hash.
 */
package com.alnemex.android.wallet.ledger

data class PaymentValuationEntity(
    val walletRootId: String,
    val valuationId: String,
    val eventId: String,
    val quoteCurrency: String,
    val latestRevision: Int,
    val latestRevisionSha256: String,
    val createdAtMillis: Long
)
