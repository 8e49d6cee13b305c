/*
 * Checks the root, the event hash, the page limit and any cursor fields, then reads the page
 * inside one Room transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentValuationStore.valuationsForEvent(
    walletRootId: String,
    eventId: String,
    limit: Int,
    after: PaymentValuationPageCursor?,
): List<PaymentValuationPoint> {
    requireRoot(walletRootId)
    requireHash(eventId)
    requirePageLimit(limit)
    // A null cursor skips these checks and requests the first page.
    after?.let { cursor ->
        requireQuoteCurrency(cursor.quoteCurrency)
        requireHash(cursor.valuationId)
    }
    return database.withTransaction {
        readValuationsForEventPage(walletRootId, eventId, limit, after)
    }
}
