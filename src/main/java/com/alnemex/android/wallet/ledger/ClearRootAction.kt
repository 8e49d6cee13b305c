package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

class ClearRootAction(private val store: PaymentLedgerStore, private val walletRootId: String) {
    suspend operator fun invoke() {
        requireRoot(walletRootId)
        store.database.withTransaction {
            with(store.dao) {
                clearRoot(walletRootId)
                // After clearRoot, the intents, events, revisions and bindings for the root are
                // read again within the same transaction, and any leftover row is reported as
                // InvalidState.
                if (intentsForRoot(walletRootId).isNotEmpty() ||
                    eventsForRoot(walletRootId).isNotEmpty() ||
                    revisionsForRoot(walletRootId).isNotEmpty() ||
                    bindingsForRoot(walletRootId).isNotEmpty()
                ) {
                    storeFail(PaymentLedgerStoreFailure.InvalidState)
                }
            }
        }
    }
}
