/*
 * Reads one page of an event's valuations, using the first-page query or a keyset query that
 * continues after the cursor's quote currency and valuation id.
 */
package com.alnemex.android.wallet.ledger

internal suspend fun PaymentValuationStore.readValuationsForEventPage(
    walletRootId: String,
    eventId: String,
    limit: Int,
    after: PaymentValuationPageCursor?,
): List<PaymentValuationPoint> {
    val entities = if (after == null) {
        dao.valuationsForEventFirstPage(walletRootId, eventId, limit)
    } else {
        dao.valuationsForEventAfter(
            walletRootId,
            eventId,
            after.quoteCurrency,
            after.valuationId,
            limit,
        )
    }
    // Each row must match the requested root and event, or storeFail is called with InvalidState;
    // the last validated point is kept.
    return entities.map { entity ->
        if (entity.walletRootId != walletRootId || entity.eventId != eventId) {
            storeFail(PaymentValuationStoreFailure.InvalidState)
        }
        validatedValuation(entity).last()
    }
}
