/*
 * Lists the ways a payment valuation can be obtained, each with a fixed string for storage.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentValuationMethod(val persistedValue: String) {
    Manual("manual"), SpotAtEvent("spot_at_event"), InvoiceLocked("invoice_locked"), LaterBackfill("later_backfill")
}
