package com.alnemex.android.wallet

/**
 * A field value in the canonical payment JSON written by canonicalObject: a string or an integer.
 */
internal sealed interface CanonicalValue {
    data class Text(val value: String) : CanonicalValue

    data class Integer(val value: Long) : CanonicalValue
}
