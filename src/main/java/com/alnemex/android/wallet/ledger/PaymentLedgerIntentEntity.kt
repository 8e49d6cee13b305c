/*
 * Immutable intent record with string identifiers, an event count and Long sompi amounts; only
 * expectedAmountSompi is nullable.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerIntentEntity(
    val walletRootId: String,
    val intentSha256: String,
    val network: String,
    val direction: String,
    val expectedAmountSompi: Long?,
    val economicGroupId: String,
    val eventCount: Int,
    val totalAmountSompi: Long,
    val createdAtMillis: Long,
)
