/*
 * Returns, for each requested event, the valuation point that was current at an export time, in
 * the order the events were requested. After the arguments are checked, valuations and their
 * revisions are read in one Room transaction. Stored rows are cross-checked against the request,
 * and each revision chain passes validateValuationChain before a point is chosen from it.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

    internal suspend fun PaymentValuationStore.fetchExportValuations(
        walletRootId: String,
        eventIds: List<String>,
        quoteCurrency: String,
        exportedAtMillis: Long,
    ): List<PaymentValuationPoint> {
        requireRoot(walletRootId)
        requireUniqueHashes(eventIds)
        requireQuoteCurrency(quoteCurrency)
        requireExportedAt(exportedAtMillis)
        return database.withTransaction {
            val valuations = dao.valuationsForEvents(walletRootId, eventIds, quoteCurrency)
            if (valuations.isEmpty()) return@withTransaction emptyList()
            val valuationIds = valuations.map { it.valuationId }
            // A repeated valuationId would merge two revision groups, so it is treated as corrupt
            // stored state.
            if (valuationIds.toSet().size != valuationIds.size) invalidStoredState()
            val revisionMap = dao.revisionsForValuations(walletRootId, valuationIds)
                .groupBy { it.valuationId }
            if (revisionMap.keys.any { it !in valuationIds }) invalidStoredState()
            val pointMap = valuations.associate { valuation ->
                if (
                    valuation.walletRootId != walletRootId ||
                    valuation.eventId !in eventIds ||
                    valuation.quoteCurrency != quoteCurrency
                ) {
                    invalidStoredState()
                }
                val revisions = revisionMap[valuation.valuationId].orEmpty()
                // The chain is validated before the selection below, so lastOrNull relies on the
                // order this call accepts.
                val chain = validateValuationChain(valuation, revisions)
                // Latest point already known at export time, or null if none was
                valuation.eventId to chain.lastOrNull { revision ->
                    revision.capturedAtMillis <= exportedAtMillis &&
                        revision.priceTimestampMillis <= exportedAtMillis
                }
            }
            // A smaller map means two valuations share one eventId.
            if (pointMap.size != valuations.size) invalidStoredState()
            // Events with no valuation, or with no revision known by the export time, are dropped
            // from the list.
            eventIds.mapNotNull { pointMap[it] }
        }
    }
