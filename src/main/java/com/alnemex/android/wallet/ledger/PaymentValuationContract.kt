package com.alnemex.android.wallet.ledger

/** Row caps of the valuation queries, matched to what one export may carry. */
object PaymentValuationContract {
    const val MAX_HISTORY_EVENTS: Int = PaymentExportBuilder.maximumEventCount
    const val MAX_REPORT_DISPOSALS: Int = PaymentExportBuilder.maximumEventCount
    const val MAX_ALLOCATIONS_PER_PLAN: Int = PaymentExportBuilder.maximumAllocationCountPerTransaction
    const val MAX_HISTORY_ALLOCATION_ROWS: Int = 100_000
    const val MAX_REVISIONS_PER_VALUATION: Int = 1_000
    const val MAX_HISTORY_REVISION_ROWS: Int = 100_000
}
