/*
 * Encodes a keyset paging position for recovery scans as a pipe-joined string and parses it back,
 * with a separate sentinel string marking a finished scan.
 */
package com.alnemex.android.db

internal data class TimelineVisualRecoveryCursor(
    val beforeCreatedAtMillis: Long,
    val afterSourceKind: String,
    val afterSourceId: String,
    val complete: Boolean = false,
) {
    val encoded: String
        get() = if (complete) "complete" else
            "$beforeCreatedAtMillis|$afterSourceKind|$afterSourceId"

    companion object {
        val start = TimelineVisualRecoveryCursor(Long.MAX_VALUE, "", "")
        val complete = TimelineVisualRecoveryCursor(0L, "", "", complete = true)

        fun parse(cursor: String?): TimelineVisualRecoveryCursor {
            if (cursor.isNullOrBlank()) return start
            if (cursor == "complete") return complete
            // The limit of 3 leaves later pipes inside the id, so "5|k|a|b" parses to id "a|b".
            val parts = cursor.split('|', limit = 3)
            if (parts.size != 3) return start
            // A non-numeric timestamp falls back to Long.MAX_VALUE, the same bound that start
            // uses.
            return TimelineVisualRecoveryCursor(
                beforeCreatedAtMillis = parts[0].toLongOrNull() ?: Long.MAX_VALUE,
                afterSourceKind = parts[1],
                afterSourceId = parts[2],
            )
        }
    }
}
