package com.alnemex.android.growth

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both missing and unexpected keys fail.
 */
private fun JSONObject.hasExactly(expected: Set<String>): Boolean =
    keys().asSequence().toSet() == expected

/**
 * Non-string values are not coerced, and blank strings count as absent.
 */
private fun JSONObject.strictString(name: String): String? =
    (opt(name) as? String)?.takeIf { it.isNotBlank() }

/**
 * Only integral values are accepted; doubles and numeric strings give null.
 */
private fun JSONObject.strictLong(name: String): Long? =
    when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

private fun JSONObject.strictBoolean(name: String): Boolean? =
    opt(name) as? Boolean

private fun JSONObject.strictArray(name: String): JSONArray? =
    opt(name) as? JSONArray

private fun JSONObject.strictObject(name: String): JSONObject? =
    opt(name) as? JSONObject
