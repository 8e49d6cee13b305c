/*
 * Builds an export snapshot by paging through accepted economic ledger events for one wallet root,
 * network and period. For each page it also fetches the quote-currency valuations for those events
 * and the lot allocation plans for the outgoing ones. The request is validated first. Each page is
 * then checked for sort order, unique ids and progress past the previous cursor, and the total is
 * capped at 10,000 events. After paging, valuations and plans must be unique and refer to exported
 * events. Every failed check calls adapterFail with a failure code.
 */
package com.alnemex.android.wallet.ledger

class PaymentExportRoomSnapshotSource(
    private val ledgerStore: PaymentLedgerStore,
    private val valuationStore: PaymentValuationStore,
) : PaymentExportStoreSnapshotReader {
    override suspend fun readSnapshot(
        request: PaymentExportRequest,
    ): PaymentExportStoreSnapshot {
        // The period must start at zero or later, be non-empty and end no later than the export
        // time, and the scale must be 0 to 18; for example, start 1000 with end 1000 is rejected.
        if (
            !PaymentLedgerCanonical.isRootId(request.walletRootId) ||
            request.periodStartMillis < 0L ||
            request.periodEndExclusiveMillis <= request.periodStartMillis ||
            request.exportedAtMillis < request.periodEndExclusiveMillis ||
            !PaymentValuationCanonical.isQuoteCurrency(request.quoteCurrency) ||
            request.outputScale !in 0..18
        ) {
            adapterFail(
                PaymentExportStoreAdapterFailureCode.InvalidRequest,
            )
        }

        val events = mutableListOf<PaymentLedgerEvent>()
        val valuations = mutableListOf<PaymentValuationPoint>()
        val plans = mutableListOf<PaymentLotAllocationPlan>()
        var cursor: PaymentLedgerExportPageCursor? = null
        // The cursor holds the occurredAtMillis and eventId of the previous page's last event; it
        // is null only for the first fetch.
        while (true) {
            val page = ledgerStore.fetchAcceptedEconomicEventsForExport(
                walletRootId = request.walletRootId,
                network = request.network,
                periodStartMillis = request.periodStartMillis,
                periodEndExclusiveMillis = request.periodEndExclusiveMillis,
                exportedAtMillis = request.exportedAtMillis,
                limit = PageSize,
                after = cursor,
            )
            if (page.isEmpty()) break
            // Comparing the page with a sorted copy of itself detects a store that returned rows
            // out of time-then-id order.
            val ordered = page.sortedWith(
                compareBy({ it.occurredAtMillis }, { it.eventId }),
            )
            // Each page must be sorted, free of duplicate ids and strictly after the previous cursor.
            if (
                page != ordered ||
                page.map { it.eventId }.toSet().size != page.size ||
                (
                    cursor != null &&
                        (
                            page.first().occurredAtMillis < cursor.occurredAtMillis ||
                                page.first().occurredAtMillis == cursor.occurredAtMillis &&
                                page.first().eventId <= cursor.eventId
                            )
                    )
            ) {
                adapterFail(
                    PaymentExportStoreAdapterFailureCode.StorageFailure,
                )
            }
            // The cap is checked before appending: with 9,800 events held and a 500-row page,
            // 9,800 > 9,500 fails, while reaching exactly 10,000 passes.
            if (events.size > 10_000 - page.size) {
                adapterFail(
                    PaymentExportStoreAdapterFailureCode.RecordLimitExceeded,
                )
            }
            val eventIds = page.map { it.eventId }
            val disposalIds = page
                .filter { it.direction == PaymentLedgerDirection.Outgoing }
                .map { it.eventId }
            val observedValuations = valuationStore.fetchExportValuations(
                walletRootId = request.walletRootId,
                eventIds = eventIds,
                quoteCurrency = request.quoteCurrency,
                exportedAtMillis = request.exportedAtMillis,
            )
            // Allocation plans are requested only for outgoing events, and the call is skipped
            // when a page has none.
            val observedPlans = if (disposalIds.isEmpty()) {
                emptyList()
            } else {
                valuationStore.fetchExportAllocationPlans(
                    walletRootId = request.walletRootId,
                    disposalEventIds = disposalIds,
                    quoteCurrency = request.quoteCurrency,
                    outputScale = request.outputScale,
                    exportedAtMillis = request.exportedAtMillis,
                )
            }
            events += page
            valuations += observedValuations
            plans += observedPlans
            val last = page.lastOrNull()
                ?: adapterFail(PaymentExportStoreAdapterFailureCode.StorageFailure)
            cursor = PaymentLedgerExportPageCursor(last.occurredAtMillis, last.eventId)
            // A short page ends paging; a full page forces another fetch, which may come back
            // empty and break at the empty-page check.
            if (page.size < PageSize) break
        }

        // These checks span all pages: a repeated event id, a valuation for an event outside the
        // export, or a plan for a non-outgoing event is a storage failure.
        val eventIds = events.map { it.eventId }.toSet()
        val outgoingIds = events
            .filter { it.direction == PaymentLedgerDirection.Outgoing }
            .map { it.eventId }
            .toSet()
        // Valuations and plans must be unique and refer only to exported events.
        if (
            eventIds.size != events.size ||
            valuations.map { it.eventId }.toSet().size != valuations.size ||
            plans.map { it.disposalEventId }.toSet().size != plans.size ||
            !valuations.all { it.eventId in eventIds } ||
            !plans.all { it.disposalEventId in outgoingIds }
        ) {
            adapterFail(
                PaymentExportStoreAdapterFailureCode.StorageFailure,
            )
        }
        // Events keep their fetched order, while valuations and plans are re-sorted so the result
        // does not depend on page boundaries.
        return PaymentExportStoreSnapshot(
            events = events,
            valuations = valuations.sortedWith(
                compareBy({ it.eventId }, { it.valuationId }),
            ),
            allocationPlans = plans.sortedWith(
                compareBy({ it.disposalEventId }, { it.planId }),
            ),
        )
    }

    companion object {
        /**
         * Rows per fetch; a page smaller than this also marks the last page.
         */
        const val PageSize = 500
    }
}
