/*
 * Lists the origins a payment valuation can have, and gives each one the lowercase string that is
 * persisted for it.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentValuationSource(val persistedValue: String) {
    ManualEvidence("manual_evidence"),
    PriceProvider("price_provider"),
    PaymentRequest("payment_request"),
    PointOfSale("point_of_sale"),
}
