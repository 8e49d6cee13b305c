/*
 * Immutable pair of quote currency and valuation id that marks a position between pages.
 */
package com.alnemex.android.wallet.ledger

data class PaymentValuationPageCursor(val quoteCurrency: String, val valuationId: String)
