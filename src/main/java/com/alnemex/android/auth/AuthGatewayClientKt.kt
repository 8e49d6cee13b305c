/*
 * Provides JSONObject readers that return empty or null for a missing or JSON-null key instead of
 * throwing. booleanValueOrNull also accepts "true" and "false" strings in any case, and
 * normalizedStatus trims and lowercases "status".
 */
@file:JvmName("AuthGatewayClientKt")

package com.alnemex.android.auth

import java.util.Locale

import org.json.JSONObject

internal fun JSONObject.stringValue(name: String): String =
    if (has(name) && !isNull(name)) opt(name)?.toString().orEmpty() else ""

internal fun JSONObject.booleanValueOrNull(name: String): Boolean? =
    if (!has(name) || isNull(name)) null else when (val value = opt(name)) {
        is Boolean -> value
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "true" -> true
            "false" -> false
            else -> null
        }
        else -> null
    }

internal fun JSONObject.normalizedStatus(): String =
    stringValue("status").trim().lowercase(Locale.ROOT)
