package com.alnemex.android.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
private fun encodeRestoreJournalPreference(key: String, value: Any?): JSONObject {
    // Keys must be non-blank and at most 512 characters, matching the decode check.
    if (key.isBlank() || key.length > 512) throw SecureWalletMutationException()
    val result = JSONObject().put("key", key)
    when (value) {
        is String -> result.put("type", "string").put("value", value)
        is Boolean -> result.put("type", "boolean").put("value", value)
        is Int -> result.put("type", "int").put("value", value)
        is Long -> result.put("type", "long").put("value", value)
        is Float -> result.put("type", "float").put("value", value)
        is Set<*> -> {
            // The sorted array is built first, but any non-String element then aborts the whole
            // entry instead of being silently dropped.
            result.put("type", "string_set").put("value", JSONArray(value.filterIsInstance<String>().sorted()))
            if (value.any { it !is String }) throw SecureWalletMutationException()
        }
        else -> throw SecureWalletMutationException()
    }
    return result
}

private fun decodeRestoreJournalPreference(entry: JSONObject): Pair<String, Any?> {
    val fields = entry.keys().asSequence().toSet()
    // The field set must match exactly, so entries with extra or missing fields are rejected.
    if (fields != setOf("key", "type", "value")) throw SecureWalletMutationException()
    val key = entry.optString("key")
    if (key.isBlank() || key.length > 512) throw SecureWalletMutationException()
    // org.json yields Int for small integers, so "long" also accepts Int and "float" accepts any
    // Number, while "int" rejects Long.
    val value = when (entry.optString("type")) {
        "string" -> entry.opt("value") as? String ?: throw SecureWalletMutationException()
        "boolean" -> entry.opt("value") as? Boolean ?: throw SecureWalletMutationException()
        "int" -> entry.opt("value") as? Int ?: throw SecureWalletMutationException()
        "long" -> when (val raw = entry.opt("value")) {
            is Long -> raw
            is Int -> raw.toLong()
            else -> throw SecureWalletMutationException()
        }
        "float" -> ((entry.opt("value") as? Number)?.toFloat()) ?: throw SecureWalletMutationException()
        "string_set" -> {
            val array = entry.optJSONArray("value") ?: throw SecureWalletMutationException()
            LinkedHashSet<String>().apply {
                for (index in 0 until array.length()) {
                    val item = array.opt(index) as? String ?: throw SecureWalletMutationException()
                    // A repeated item fails the entry instead of shrinking the set.
                    if (!add(item)) throw SecureWalletMutationException()
                }
            }
        }
        else -> throw SecureWalletMutationException()
    }
    return key to value
}

// Reads an integral value only; doubles and strings yield null instead of being coerced.
fun JSONObject.strictSignedInt64(name: String): Long? {
    // An absent name returns null, and JSON null falls through to null as well.
    if (!has(name)) return null
    return when (val value = opt(name)) {
        is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        else -> null
    }
}

private fun Map<String, *>.copyPreferenceValues(): Map<String, Any?> {
    return buildMap {
        for ((key, value) in this@copyPreferenceValues) put(key, value.copyPreferenceValue())
    }
}

/**
 * Sets become new String-only sets, so later changes to the source set do not reach the copy.
 */
private fun Any?.copyPreferenceValue(): Any? = when (this) {
    is Set<*> -> filterIsInstance<String>().toSet()
    else -> this
}
