/*
 * Reasons a receipt is rejected, from size and parsing through request binding to signature.
 */
package com.alnemex.android.wallet

enum class PaymentReceiptV2Error {
    InvalidSize,
    InvalidJson,
    UnknownField,
    MissingOrInvalidField,
    InvalidTypeOrVersion,
    NonCanonicalJson,
    InvalidRequestId,
    InvalidTransaction,
    InvalidRequestBinding,
    WrongIdentity,
    InvalidSignature,
}
