/*
 * Provides strict JSON field readers that return null rather than coercing when a value has the
 * wrong type.
 */
package com.alnemex.android.wallet

import org.json.JSONObject

/**
 * True only when the key set matches exactly, with no missing keys and no extra keys.
 */
internal fun JSONObject.hasExactly(expected: Set<String>): Boolean = keys().asSequence().toSet() == expected

internal fun JSONObject.strictString(name: String): String? =
    (opt(name) as? String)?.takeIf { it.isNotEmpty() }

/**
 * Only integral boxed types pass, so fractional or quoted numbers and negative values all yield
 * null.
 */
internal fun JSONObject.strictLong(name: String): Long? =
    when (val value = opt(name)) {
        is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        else -> null
    }?.takeIf { it >= 0 }

internal fun JSONObject.strictBoolean(name: String): Boolean? = opt(name) as? Boolean
