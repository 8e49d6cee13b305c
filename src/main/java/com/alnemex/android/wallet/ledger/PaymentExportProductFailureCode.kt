/*
 * Lists the ways a payment export can fail, pairing each entry with a fixed lowercase snake_case
 * string.
 */
package com.alnemex.android.wallet.ledger

/**
 * Changing a persistedValue string changes what gets written, whatever the Kotlin entry is named.
 */
enum class PaymentExportProductFailureCode(val persistedValue: String) {
    InvalidSelection("invalid_selection"),
    Busy("busy"),
    ScopeIssueFailed("scope_issue_failed"),
    SnapshotPreparationFailed("snapshot_preparation_failed"),
    EncodingFailed("encoding_failed"),
    PreviewMissing("preview_missing"),
    OwnershipUnavailable("ownership_unavailable"),
    OwnershipFailed("ownership_failed"),
    MaterializationFailed("materialization_failed"),
    Expired("expired"),
    Cancelled("cancelled"),
    CleanupFailed("cleanup_failed"),
}
