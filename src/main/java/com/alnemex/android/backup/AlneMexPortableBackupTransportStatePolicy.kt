/*
 * Filters state snapshot rows so that only rows judged portable are copied into a backup. A row
 * must have a non-empty key and kind with no surrounding whitespace. Allow-listed kinds always
 * pass. Any other row is rejected if its lowercased kind or key contains one of the transport
 * tokens.
 */
package com.alnemex.android.backup

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object AlneMexPortableBackupTransportStatePolicy {
    internal val explicitlyPortableSemanticMarkerKinds = setOf(
        "alnemex/read-receipts",
        "alnemex/chat-processed-indexer-tx-v1",
        "contact_growth_direct_invite_peer_barrier_v1",
        "contact_growth_direct_invite_inbound_dedupe_v1"
    )

    private val executableTransportTokens = setOf(
        "outbox",
        "queue",
        "retry",
        "lease",
        "attempt",
        "circuit",
        "pending",
        "cursor",
        "worker",
        "send-recovery",
        "restore-commit",
        "restore-floor"
    )

    fun sanitizeStateSnapshotRows(rows: JSONArray): JSONArray {
        val result = JSONArray()
        for (index in 0 until rows.length()) {
            // Entries that are not objects are skipped. Kept rows are copied through a string
            // round trip, so the result shares no objects with the input.
            val row = rows.optJSONObject(index) ?: continue
            if (isPortableStateSnapshotRow(row)) result.put(JSONObject(row.toString()))
        }
        return result
    }

    fun isPortableStateSnapshotRow(row: JSONObject): Boolean {
        val key = row.optString("key")
        val kind = row.optString("kind")
        // optString returns "" for a missing field, so rows with no key or kind fail here.
        if (key != key.trim() || key.isEmpty() || kind != kind.trim() || kind.isEmpty()) {
            return false
        }
        if (kind in explicitlyPortableSemanticMarkerKinds) return true
        // This is a plain substring match: "requeue" contains "queue", so a row with that key is
        // dropped.
        val descriptor = "$kind\n$key".lowercase(Locale.US)
        return executableTransportTokens.none { descriptor.contains(it) }
    }
}
