/*
 * Three metadata confidence levels, each carrying a fixed snake_case string in persistedValue.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerMetadataConfidence(
    val persistedValue: String,
) {
    AuthoritativeLocal("authoritative_local"),
    PartialLocal("partial_local"),
    ChainOnly("chain_only"),
}
