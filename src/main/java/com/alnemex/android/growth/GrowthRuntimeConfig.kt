/*
 * JSON readers that yield null unless a field holds exactly the expected type, plus a check that
 * an object has precisely a given key set.
 */
package com.alnemex.android.growth

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.hasExactly(expected: Set<String>): Boolean =
    keys().asSequence().toSet() == expected

internal fun JSONObject.strictString(name: String): String? =
    (opt(name) as? String)?.takeIf { it.isNotBlank() }

/**
 * Only Int or Long qualify; a Double such as 3.0 gives null.
 */
internal fun JSONObject.strictLong(name: String): Long? =
    when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

internal fun JSONObject.strictBoolean(name: String): Boolean? =
    opt(name) as? Boolean

internal fun JSONObject.strictArray(name: String): JSONArray? =
    opt(name) as? JSONArray

internal fun JSONObject.strictObject(name: String): JSONObject? =
    opt(name) as? JSONObject
