/*
 * Export privacy levels, each paired with the string stored when the level is persisted.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportPrivacyLevel(val persistedValue: String) {
    Summary(
        persistedValue = "summary"
    ),
    TransactionProof(
        persistedValue = "transaction_proof"
    ),
    EvidencePackage(
        persistedValue = "evidence_package"
    )
}
