/*
 * Replaces every ledger row of one wallet root with a backup snapshot inside a single Room
 * transaction. It then reads the stored rows back and requires them to equal the normalized
 * snapshot.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentLedgerStore.replaceBackupSnapshotTransaction(
    snapshot: PaymentLedgerBackupSnapshot,
) {
    requireRoot(snapshot.walletRootId)
    requireSnapshotScope(snapshot)
    database.withTransaction {
        dao.clearRoot(snapshot.walletRootId)
        if (snapshot.intents.isNotEmpty()) dao.insertBackupIntents(snapshot.intents)
        if (snapshot.events.isNotEmpty()) dao.insertBackupEvents(snapshot.events)
        if (snapshot.revisions.isNotEmpty()) dao.insertBackupRevisions(snapshot.revisions)
        // Bindings go in last because their foreign keys point at event and revision rows.
        if (snapshot.transactionBindings.isNotEmpty()) dao.insertBackupBindings(snapshot.transactionBindings)
        validatedRoot(snapshot.walletRootId)
        val imported = rawBackupSnapshot(snapshot.walletRootId)
        // Throwing here aborts the transaction, so the root's previous rows stay unchanged.
        if (imported != snapshot.normalized()) storeFail(PaymentLedgerStoreFailure.InvalidState)
    }
}
