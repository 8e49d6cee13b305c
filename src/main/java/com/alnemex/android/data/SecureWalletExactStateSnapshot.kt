/*
 * Holds an exact copy of preference values so they can be compared with live storage, turned into
 * a restore update, or written to a JSON restore journal and read back. Reading a journal accepts
 * only schema version 1 and rejects unexpected fields and duplicate keys.
 */
package com.alnemex.android.data

import org.json.JSONArray
import org.json.JSONObject

class SecureWalletExactStateSnapshot internal constructor(
    private val values: Map<String, Any?>,
) {
    /**
     * Keys that exist now but are not in the snapshot map to null. For example, current {a,b} and
     * snapshot {b:1,c:2} give {a:null,b:1,c:2}.
     */
    internal fun restoreUpdates(currentKeys: Set<String>): Map<String, Any?> =
        (currentKeys + values.keys).associateWith { key ->
            values[key]?.copyPreferenceValue()
        }

    internal fun matches(actual: Map<String, *>): Boolean =
        values == actual.copyPreferenceValues()

    internal fun toRestoreJournalJson(): JSONObject =
        JSONObject().apply {
            put("schemaVersion", 1)
            put(
                "values",
                JSONArray().apply {
                    // Sorting by key makes the journal output deterministic.
                    values.toSortedMap().forEach { (key, value) ->
                        put(encodeRestoreJournalPreference(key, value))
                    }
                },
            )
        }

    companion object {
        internal fun fromRestoreJournalJson(raw: JSONObject): SecureWalletExactStateSnapshot {
            val fields = raw.keys().asSequence().toSet()
            // A missing or extra top-level field, or any version other than 1, rejects the whole
            // journal.
            if (fields != setOf("schemaVersion", "values") || raw.optInt("schemaVersion", -1) != 1) {
                throw SecureWalletMutationException()
            }
            val entries = raw.optJSONArray("values")
                ?: throw SecureWalletMutationException()
            val values = linkedMapOf<String, Any?>()
            for (index in 0 until entries.length()) {
                val entry = entries.optJSONObject(index)
                    ?: throw SecureWalletMutationException()
                val (key, value) = decodeRestoreJournalPreference(entry)
                // put returns the earlier non-null value, so a repeated key throws.
                if (values.put(key, value) != null) {
                    throw SecureWalletMutationException()
                }
            }
            return SecureWalletExactStateSnapshot(values)
        }
    }
}
