package com.alnemex.android.wallet.kns

/** A JSON value that knsObject renders: a string literal or an integer. */
internal sealed interface JsonValue {
    data class Text(val value: String) : JsonValue

    data class Integer(val value: Long) : JsonValue
}
