/*
 * Helpers for the SQLite feed cache: cursor readers that look up columns by name and throw on a
 * missing column, and JSON readers that turn absent, null or blank values into null.
 */
@file:JvmName("PulseV2SQLiteFeedCacheKt")

package com.alnemex.android.pulse

import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Locale.US keeps this value the same on every device locale, and the partition queries only match
 * rows when saves and loads produce the same string.
 */
internal val PulseV2FeedScope.storageValue: String
    get() = name.lowercase(Locale.US)

internal fun Cursor.stringAt(columnName: String): String {
    return getString(getColumnIndexOrThrow(columnName))
}

internal fun Cursor.stringOrNullAt(columnName: String): String? {
    val index = getColumnIndexOrThrow(columnName)
    // Trims the text and maps blank text to null, so a column holding only spaces reads the same
    // as SQL NULL.
    return if (isNull(index)) null else stringAt(columnName).trim().takeIf { it.isNotEmpty() }
}

internal fun Cursor.longAt(columnName: String): Long {
    return getLong(getColumnIndexOrThrow(columnName))
}

internal fun Cursor.longOrNullAt(columnName: String): Long? {
    val index = getColumnIndexOrThrow(columnName)
    return if (isNull(index)) null else longAt(columnName)
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun JSONObject.putNullable(name: String, value: Any?): JSONObject {
    return put(name, value ?: JSONObject.NULL)
}

internal fun JSONObject.optStringOrNull(name: String): String? {
    // In org.json, isNull is true both for a missing key and for JSONObject.NULL; any other value
    // is trimmed, and an empty result also gives null.
    if (isNull(name)) return null
    return optString(name).trim().takeIf { it.isNotEmpty() }
}

internal fun JSONObject.optIntOrNull(name: String): Int? {
    return if (isNull(name) || !has(name)) null else optInt(name)
}

internal fun JSONObject.optLongOrNull(name: String): Long? {
    return if (isNull(name) || !has(name)) null else optLong(name)
}

internal fun JSONArray?.toObjectList(mapper: (JSONObject) -> PulseV2Attachment): List<PulseV2Attachment> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            // An entry that is not a JSON object is skipped, so one bad entry does not fail the
            // whole list.
            val item = optJSONObject(i) ?: continue
            add(mapper(item))
        }
    }
}
