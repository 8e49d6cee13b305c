/*
 * Text and integer values whose encoded form is fixed at construction: text via
 * providerCanonicalString, integers as decimal digits.
 */
package com.alnemex.android.wallet.kns

internal sealed interface ProviderCanonicalValue {
    val encoded: String

    data class Text(val value: String) : ProviderCanonicalValue {
        override val encoded: String = providerCanonicalString(value)
    }

    data class Integer(val value: Long) : ProviderCanonicalValue {
        override val encoded: String = value.toString()
    }
}
