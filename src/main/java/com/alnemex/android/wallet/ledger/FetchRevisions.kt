/*
 * Loads the revision histories of one event, or of every event under a wallet root, in one
 * transaction, and validates each event's revisions against that event.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

suspend fun PaymentLedgerStore.fetchRevisions(walletRootId: String, eventId: String?): List<PaymentLedgerRevision> {
    // A non-null eventId must be a hash before the transaction opens.
    requireRoot(walletRootId); if (eventId != null && !PaymentLedgerCanonical.isHash(eventId)) storeFail(PaymentLedgerStoreFailure.InvalidRequest)
    return database.withTransaction {
        // A single requested event that is missing fails with NotFound.
        val events = if (eventId == null) validatedRoot(walletRootId).events else listOf(dao.event(walletRootId, eventId)?.toDomain() ?: storeFail(PaymentLedgerStoreFailure.NotFound))
        val all = if (eventId == null) dao.revisionsForRoot(walletRootId) else dao.revisionsForEvent(walletRootId, eventId)
        val groups = all.groupBy { it.eventId }
        // Every revision must belong to one of the loaded events.
        if (groups.keys.any { key -> events.none { it.eventId == key } }) storeFail(PaymentLedgerStoreFailure.InvalidState)
        // Events with no revisions still get validated against an empty history.
        events.flatMap { event -> validateRevisionHistory(event, groups[event.eventId].orEmpty()) }
    }
}
