package com.alnemex.android.wallet

private enum class PaymentCanonicalJsonError {
    InvalidJson,
    MissingOrInvalidField,
}

/**
 * The message is the enum name, for example "InvalidJson".
 */
private class PaymentCanonicalJsonException(val reason: PaymentCanonicalJsonError) :
    IllegalArgumentException(reason.name)
