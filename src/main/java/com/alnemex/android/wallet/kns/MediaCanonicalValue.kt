/*
 * Values whose encoded form is computed once at construction: text via mediaCanonicalString,
 * integers as decimal digits, and Null as the literal null.
 */
package com.alnemex.android.wallet.kns

internal sealed interface MediaCanonicalValue {
    val encoded: String

    data class Text(val value: String) : MediaCanonicalValue {
        override val encoded: String = mediaCanonicalString(value)
    }

    data class Integer(val value: Long) : MediaCanonicalValue {
        override val encoded: String = value.toString()
    }

    data object Null : MediaCanonicalValue {
        override val encoded: String = "null"
    }
}
