/*
 * Ownership failure reasons, each paired with a stable lowercase string that the exception uses as
 * its message.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentExportOwnershipFailureCode(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    BindingMismatch("binding_mismatch"),
    SignerFailure("signer_failure"),
    InvalidSignature("invalid_signature"),
    EncodedSizeExceeded("encoded_size_exceeded")
}
