/*
 * Resumable backfill position made of a completion flag and a key, round-tripped through a
 * prefixed string.
 */
package com.alnemex.android.db

internal data class LegacySnapshotBackfillCursor(
    val complete: Boolean,
    val afterKey: String
) {
    // Serialized as "complete:<key>" or "progress:<key>"; parse() reverses it.
    val encoded: String
        get() = if (complete) {
            "complete:$afterKey"
        } else {
            "progress:$afterKey"
        }

    companion object {
        /**
         * Null or unrecognised input yields an unfinished cursor with an empty key; for example,
         * parse("done") gives (false, "").
         */
        fun parse(value: String?): LegacySnapshotBackfillCursor = when {
            // Only the leading prefix is stripped, so parse("complete:a:b") keeps afterKey "a:b".
            value?.startsWith("complete:") == true ->
                LegacySnapshotBackfillCursor(true, value.removePrefix("complete:"))
            value?.startsWith("progress:") == true ->
                LegacySnapshotBackfillCursor(false, value.removePrefix("progress:"))
            else -> LegacySnapshotBackfillCursor(false, "")
        }
    }
}
