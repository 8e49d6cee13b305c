/*
 * Lists reasons canonical payment JSON can fail and an IllegalArgumentException that carries one.
 */
package com.alnemex.android.wallet

internal enum class PaymentCanonicalJsonError {
    InvalidJson,
    MissingOrInvalidField,
}

/**
 * The exception message is the enum name, such as "InvalidJson".
 */
internal class PaymentCanonicalJsonException(val reason: PaymentCanonicalJsonError) :
    IllegalArgumentException(reason.name)
