/*
 * Lists the artifact failure kinds, each paired with the string that the exception uses as its
 * message.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportArtifactFailureCode(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    CapacityExceeded("capacity_exceeded"),
    EncodingFailure("encoding_failure"),
    StorageFailure("storage_failure"),
}
