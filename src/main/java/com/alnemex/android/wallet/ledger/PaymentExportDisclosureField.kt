/*
 * Lists the kinds of data a payment export can disclose, each paired with a fixed string used when
 * the choice is persisted.
 */
package com.alnemex.android.wallet.ledger

/**
 * Each persistedValue is a distinct lowercase snake_case string held apart from the Kotlin
 * constant name.
 */
enum class PaymentExportDisclosureField(val persistedValue: String) {
    AggregatePaymentTotals("aggregate_payment_totals"),
    FiatValues("fiat_values"),
    TransactionIdentifiers("transaction_identifiers"),
    ExactTimestamps("exact_timestamps"),
    Classifications("classifications"),
    PaymentNetworkFees("payment_network_fees"),
    LocalPaymentMetadata("local_payment_metadata"),
    PaymentAddresses("payment_addresses"),
    PriceEvidence("price_evidence"),
    AcquisitionEvidence("acquisition_evidence"),
    OwnershipProofs("ownership_proofs"),
}
