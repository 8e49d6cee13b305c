/*
 * Reads one page of accepted, economic, incoming or outgoing ledger events for a wallet root and
 * network within a half-open period, inside one database transaction. Pages are ordered by
 * occurrence time, then event id; a null cursor loads the first page, otherwise rows continue
 * after the cursor.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction
import com.alnemex.android.wallet.KaspaNetwork

internal suspend fun PaymentLedgerStore.fetchAcceptedEconomicEventsForExport(
    walletRootId: String,
    network: KaspaNetwork,
    periodStartMillis: Long,
    periodEndExclusiveMillis: Long,
    exportedAtMillis: Long,
    limit: Int,
    after: PaymentLedgerExportPageCursor?,
): List<PaymentLedgerEvent> {
    requireRoot(walletRootId)
    // Export time may not precede the period end: a period of 1000 until 2000 allows an export at
    // 2000 but not 1999.
    require(periodStartMillis >= 0 && periodEndExclusiveMillis > periodStartMillis && exportedAtMillis >= periodEndExclusiveMillis && limit in 1..500) {
        storeFail(PaymentLedgerStoreFailure.InvalidRequest)
    }
    after?.let {
        // The cursor's timestamp must be positive and inside the same period, and its event id
        // must pass the hash check.
        require(it.occurredAtMillis > 0 && it.occurredAtMillis in periodStartMillis until periodEndExclusiveMillis && PaymentLedgerCanonical.isHash(it.eventId)) {
            storeFail(PaymentLedgerStoreFailure.InvalidRequest)
        }
    }
    return database.withTransaction {
        val rows = if (after == null) {
            dao.exportableEventsFirstPage(walletRootId, network.persistedNetwork(), periodStartMillis, periodEndExclusiveMillis, exportedAtMillis, limit)
        } else {
            dao.exportableEventsAfter(walletRootId, network.persistedNetwork(), periodStartMillis, periodEndExclusiveMillis, exportedAtMillis, after.occurredAtMillis, after.eventId, limit)
        }.map { it.toDomain() }
        // The page must be bounded, free of duplicate ids and already in cursor order.
        if (rows.size > limit || rows.map { it.eventId }.toSet().size != rows.size || rows != rows.sortedWith(compareBy({ it.occurredAtMillis }, { it.eventId }))) storeFail(PaymentLedgerStoreFailure.InvalidState)
        // Every row is re-checked against the request. A row with a null or later chain acceptance
        // time fails the whole page with InvalidState instead of being skipped.
        require(rows.all { event ->
            event.walletRootId == walletRootId && event.network == network && event.occurredAtMillis in periodStartMillis until periodEndExclusiveMillis && event.updatedAtMillis <= exportedAtMillis && event.chainAcceptedAtMillis?.let { it <= exportedAtMillis } == true && event.status == PaymentLedgerStatus.Accepted && event.intentClass == PaymentLedgerIntentClass.Economic && event.direction in setOf(PaymentLedgerDirection.Incoming, PaymentLedgerDirection.Outgoing) && (after == null || event.isAfter(after))
        }) { storeFail(PaymentLedgerStoreFailure.InvalidState) }
        rows
    }
}
