/*
 * Ledger evidence kinds, each paired with a snake_case persistedValue. The persisted text differs
 * from the enum name, so renaming a constant leaves its stored string unchanged.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerEvidenceKind(val persistedValue: String) {
    SafeSendIntent("safe_send_intent"),
    SignedPaymentRequest("signed_payment_request"),
    PointOfSaleInvoice("point_of_sale_invoice"),
    ProtectedFundsPlan("protected_funds_plan"),
    OwnTransferIntent("own_transfer_intent"),
    LegacyPaymentRecord("legacy_payment_record"),
    ChainObservation("chain_observation"),
}
