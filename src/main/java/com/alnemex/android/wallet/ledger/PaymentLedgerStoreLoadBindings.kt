/*
 * Loads transaction bindings for one event, or for every event of a wallet root when eventId is
 * null, inside one transaction. Revisions and bindings are grouped by event id. Each event's
 * validated revision history then feeds validateBindings, and the results are joined into one
 * list.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentLedgerStore.fetchBindings(
    walletRootId: String,
    eventId: String?,
): List<PaymentLedgerTransactionBinding> {
    requireRoot(walletRootId)
    eventId?.let { require(PaymentLedgerCanonical.isHash(it)) { storeFail(PaymentLedgerStoreFailure.InvalidRequest) } }
    return database.withTransaction {
        // An unknown eventId fails with NotFound. Without an eventId, the events come from
        // validatedRoot.
        val targetEvents = eventId?.let { requireNotNull(dao.event(walletRootId, it)?.toDomain()) { storeFail(PaymentLedgerStoreFailure.NotFound) }.let(::listOf) } ?: validatedRoot(walletRootId).events
        val revisions = if (eventId == null) dao.revisionsForRoot(walletRootId) else dao.revisionsForEvent(walletRootId, eventId)
        val revisionsByEvent = revisions.groupBy(PaymentLedgerRevisionEntity::eventId)
        val bindings = if (eventId == null) dao.bindingsForRoot(walletRootId) else dao.bindingsForEvent(walletRootId, eventId)
        val bindingsByEvent = bindings.groupBy(PaymentLedgerTransactionBindingEntity::eventId)
        // Every revision and binding must belong to one of the target events.
        (revisionsByEvent.keys + bindingsByEvent.keys).forEach { id -> if (targetEvents.none { it.eventId == id }) storeFail(PaymentLedgerStoreFailure.InvalidState) }
        targetEvents.flatMap { event ->
            val history = validateRevisionHistory(event, revisionsByEvent[event.eventId].orEmpty())
            validateBindings(event, history, bindingsByEvent[event.eventId].orEmpty())
        }
    }
}
