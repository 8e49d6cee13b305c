/*
 * Collects one schema version number and the five table names for payment lots, valuations,
 * valuation revisions, allocation plans and allocations.
 */
package com.alnemex.android.wallet.ledger

object PaymentValuationSchema {
    const val Version = 1

    const val Lots = "payment_acquisition_lots"
    const val Valuations = "payment_valuations"
    const val Revisions = "payment_valuation_revisions"
    const val Plans = "payment_lot_allocation_plans"
    const val Allocations = "payment_lot_allocations"
}
