package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope

class PaymentLedgerStore private constructor(
    private val database: WalletDatabase,
    private val storeScope: CoroutineScope,
    private val crypto: WalletCrypto,
    private val nowMillis: () -> Long,
) {
    suspend fun reconcile(
        walletRootId: String,
        eventId: String,
        expectedRevision: Int,
        update: PaymentLedgerChainUpdate,
    ): PaymentLedgerMutation = runOnStorageBoundary {
        requireRootAndEvent(walletRootId, eventId)
        // A negative expected revision is rejected before any transaction is opened.
        if (expectedRevision < 0) storeFail(PaymentLedgerStoreFailure.InvalidRequest)
        database.withTransaction {
            val current = dao.event(walletRootId, eventId)?.toDomain() ?: storeFail(PaymentLedgerStoreFailure.NotFound)
            validatedIntent(walletRootId, current.intentSha256)
            val firstHistory = validateRevisionHistory(current, dao.revisionsForEvent(walletRootId, eventId))
            val firstBindings = validateBindings(
                current, firstHistory, dao.bindingsForEvent(walletRootId, eventId)
            )
            if (current.revision != expectedRevision) {
                // A stale revision is accepted only when the update would leave the event unchanged.
                val result = runCatching {
                    PaymentLedgerReconciler.apply(walletRootId, current, update)
                }.getOrNull()
                // A reconciler that throws on a stale revision is reported as a conflict, not
                // rethrown.
                if (result == null || result.revision != null || result.event != current) {
                    storeFail(PaymentLedgerStoreFailure.StorageConflict)
                }
                return@withTransaction result
            }

            val result = PaymentLedgerReconciler.apply(walletRootId, current, update)
            // A null revision means the update changed nothing, so nothing is written.
            val revision = result.revision ?: return@withTransaction result
            val updated = result.event
            val changed = dao.compareAndSetEvent(
                walletRootId = walletRootId,
                eventId = eventId,
                expectedRevision = expectedRevision,
                txId = updated.txId,
                chainAcceptedAtMillis = updated.chainAcceptedAtMillis,
                status = updated.status.persistedValue,
                replacedByTxId = updated.replacedByTxId,
                revision = updated.revision,
                updatedAtMillis = updated.updatedAtMillis,
            )
            // Zero rows means another writer moved the revision after the read; storeFail aborts
            // the transaction.
            if (changed != 1) storeFail(PaymentLedgerStoreFailure.StorageConflict)
            dao.insertRevision(revision.toEntity())

            // Bindings are recomputed from the full history plus the new revision and reconciled
            // against those read before the write.
            val expectedBindings = expectedBindings(walletRootId, eventId, firstHistory + revision)
            firstBindings.synchronizeBindings(expectedBindings)

            // Re-reading and revalidating after the writes aborts the transaction if the stored
            // event differs from the computed one.
            val persisted = dao.event(walletRootId, eventId)?.toDomain()
                ?: storeFail(PaymentLedgerStoreFailure.InvalidState)
            val persistedHistory = validateRevisionHistory(persisted, dao.revisionsForEvent(walletRootId, eventId))
            validateBindings(persisted, persistedHistory, dao.bindingsForEvent(walletRootId, eventId))
            if (persisted != updated) storeFail(PaymentLedgerStoreFailure.InvalidState)
            PaymentLedgerMutation(persisted, revision)
        }
    }

}
