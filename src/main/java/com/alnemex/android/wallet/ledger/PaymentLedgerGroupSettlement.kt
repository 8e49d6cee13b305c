/*
 * Carries one wallet group's accepted sompi total, event count, nullable expected amount and
 * settlement.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerGroupSettlement(
    val walletRootId: String,
    val economicGroupId: String,
    val expectedAmountSompi: Long?,
    val acceptedAmountSompi: Long,
    val acceptedEventCount: Int,
    val settlement: PaymentLedgerSettlement,
)
