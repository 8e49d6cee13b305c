/*
 * Adapter failure codes, each with a fixed string that also serves as the exception message.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportStoreAdapterFailureCode(
    val persistedValue: String
) {
    InvalidRequest("invalid_request"),
    AuthorizationFailed("authorization_failed"),
    RecordLimitExceeded("record_limit_exceeded"),
    IncoherentSnapshot("incoherent_snapshot"),
    StorageFailure("storage_failure"),
    ExportFailure("export_failure")
}
