package com.alnemex.android.wallet.ledger

/** Relationship kinds between ledger events, each with the value it is persisted as. */
enum class PaymentLedgerRelationship(val persistedValue: String) {
    /**
     * The persisted string is separate from the constant name; keep existing values unchanged.
     */
    RefundOf("refund_of"),
}
