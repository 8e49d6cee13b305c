package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

class DeriveGroupSettlementAction(
    private val store: PaymentLedgerStore,
    private val walletRootId: String,
    private val economicGroupId: String,
) {
    suspend operator fun invoke(): PaymentLedgerGroupSettlement {
        requireRoot(walletRootId)
        if (!PaymentLedgerCanonical.isHash(economicGroupId)) storeFail(PaymentLedgerStoreFailure.InvalidRequest)
        return store.database.withTransaction {
            val snapshot = store.validatedRoot(walletRootId)
            val events = snapshot.events.filter { it.economicGroupId == economicGroupId }
            // An unknown group gives NotFound rather than a zero settlement.
            if (events.isEmpty()) storeFail(PaymentLedgerStoreFailure.NotFound)
            // The first matching event in snapshot order supplies the expected amount.
            val expected = events.first().expectedAmountSompi
            val accepted = events.filter { it.status == PaymentLedgerStatus.Accepted }
            val collected = checkedSum(accepted.map(PaymentLedgerEvent::amountSompi))
            PaymentLedgerGroupSettlement(
                walletRootId = walletRootId,
                economicGroupId = economicGroupId,
                expectedAmountSompi = expected,
                acceptedAmountSompi = collected,
                acceptedEventCount = accepted.size,
                settlement = settlement(collected, expected),
            )
        }
    }
}
