/*
 * Serializes org.json values into compact, deterministic JSON text. Objects are written with their
 * keys sorted and arrays in index order, with no whitespace. Nested values are encoded by
 * recursion, so equal contents always give the same string.
 */
package com.alnemex.android.protocol

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object AlneMexGroupsV2CanonicalJson {
    fun encode(value: Any?): String {
        return when (value) {
            // Both Kotlin null and the JSONObject.NULL marker encode as the literal null.
            null, JSONObject.NULL -> "null"
            is JSONObject -> {
                // Sorting makes insertion order irrelevant: keys b then a come out as
                // {"a":…,"b":…}.
                val keys = value.keys().asSequence().toList().sorted()
                keys.joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                    "${jsonString(key)}:${encode(value.get(key))}"
                }
            }

            is JSONArray -> {
                (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { index ->
                    encode(value.get(index))
                }
            }

            is String -> jsonString(value)
            is Number, is Boolean -> value.toString()
            else -> encode(JSONTokener(value.toString()).nextValue())
        }
    }

    private fun jsonString(value: String): String {
        return JSONObject.quote(value)
    }
}
