/*
 * Declares loading and merging activation records by wallet root id. It also provides helpers that
 * write a JSONObject as canonical text, with keys sorted at every nesting level and values limited
 * to null, strings, numbers, booleans and nested objects.
 */
package com.alnemex.android.wallet

import org.json.JSONObject

interface WalletV2ExperimentalActivationStore {
    fun load(walletRootId: String): WalletV2ExperimentalActivationRecord?

    fun merge(
        record: WalletV2ExperimentalActivationRecord,
        walletRootId: String,
    ): WalletV2ExperimentalActivationRecord
}

// Serializes an object with its keys in sorted order so equal content always yields the same text.
internal fun canonicalJsonObject(json: JSONObject): String = buildString {
    append('{')
    // Sorted keys, comma-separated. For example, {"b":1,"a":"x"} is written as {"a":"x","b":1}.
    json.jsonKeys().sorted().forEachIndexed { index, key ->
        if (index > 0) append(',')
        append(JSONObject.quote(key))
        append(':')
        append(canonicalJsonValue(json.get(key)))
    }
    append('}')
}

private fun canonicalJsonValue(value: Any?): String = when {
    // Both Kotlin null and JSONObject.NULL become the literal null.
    value == null || value == JSONObject.NULL -> "null"
    value is String -> JSONObject.quote(value)
    // numberToString gives the library's textual form, so a number is written the same way each
    // time.
    value is Number -> JSONObject.numberToString(value)
    value is Boolean -> value.toString()
    value is JSONObject -> canonicalJsonObject(value)
    else -> throw IllegalArgumentException("Unsupported canonical JSON value")
}

/**
 * Copies the key iterator into a list so callers can sort it, count it or convert it to a set.
 */
internal fun JSONObject.jsonKeys(): List<String> {
    return buildList {
        val iterator = keys()
        while (iterator.hasNext()) {
            add(iterator.next())
        }
    }
}
