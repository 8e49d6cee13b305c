/*
 * Converts route health snapshots to and from a compact JSON string, and passes both directions
 * through bounded so that saved and loaded data keep the same limits. Decoding rejects a wrong or
 * missing schema outright but drops malformed records one by one. bounded then removes duplicates,
 * orders records newest first, caps the count and clears a preferred route that no longer has a
 * record.
 */
package com.alnemex.android.chat

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal const val alneMexRelayRouteHealthSchemaVersion = 1
internal const val alneMexRelayRouteHealthMaximumRecords = 8

private val alneMexRelayRouteFingerprintRegex = Regex("^[0-9a-f]{64}$")

internal fun encodeAlneMexRelayRouteHealthSnapshot(
    snapshot: AlneMexRelayRouteHealthSnapshot,
): String {
    val bounded = snapshot.bounded()
    val records = JSONArray()
    bounded.records.forEach { record ->
        records.put(
            JSONObject()
                .put("route", record.routeFingerprint)
                .put("latency", record.latencyMillis ?: JSONObject.NULL)
                .put("measuredAt", record.measuredAtMillis)
                .put("source", record.source.wireValue),
        )
    }
    return JSONObject()
        .put("schema", bounded.schemaVersion)
        .put("preferred", bounded.preferredRouteFingerprint ?: JSONObject.NULL)
        .put("records", records)
        .toString()
}

internal fun decodeAlneMexRelayRouteHealthSnapshot(encoded: String): AlneMexRelayRouteHealthSnapshot {
    val root = JSONObject(encoded)
    // Throws IllegalStateException when the schema is absent, which reads as -1, or differs from
    // the current version.
    check(root.optInt("schema", -1) == alneMexRelayRouteHealthSchemaVersion)
    val recordsJson = root.optJSONArray("records") ?: JSONArray()
    val records = buildList {
        for (index in 0 until recordsJson.length()) {
            val recordJson = recordsJson.optJSONObject(index) ?: continue
            // The value is trimmed and lowercased before the check, so uppercase hex still matches
            // the 64-character pattern.
            val fingerprint = recordJson.optString("route")
                .trim()
                .lowercase(Locale.ROOT)
            val source = AlneMexRelayRouteHealthSource.fromWireValue(
                recordJson.optString("source").trim(),
            )
                ?: continue
            // A missing timestamp defaults to Long.MIN_VALUE and, like zero or a negative value,
            // fails the check below.
            val measuredAt = recordJson.optLong("measuredAt", Long.MIN_VALUE)
            if (!alneMexRelayRouteFingerprintRegex.matches(fingerprint) || measuredAt <= 0L) {
                continue
            }
            // A missing or null latency reads as NaN and is dropped here
            val latency = recordJson.optDouble("latency").takeIf { it.isFinite() && it >= 0.0 }
            add(
                AlneMexRelayRouteHealthRecord(
                    routeFingerprint = fingerprint,
                    latencyMillis = latency,
                    measuredAtMillis = measuredAt,
                    source = source,
                ),
            )
        }
    }
    // Any value not matching the fingerprint pattern becomes null, including an absent or null
    // field.
    val preferred = root.optString("preferred")
        .trim()
        .lowercase(Locale.ROOT)
        .takeIf { alneMexRelayRouteFingerprintRegex.matches(it) }
    return AlneMexRelayRouteHealthSnapshot(
        preferredRouteFingerprint = preferred,
        records = records,
    ).bounded()
}

internal fun AlneMexRelayRouteHealthSnapshot.bounded(): AlneMexRelayRouteHealthSnapshot {
    val boundedRecords = records
        .asSequence()
        .filter { alneMexRelayRouteFingerprintRegex.matches(it.routeFingerprint) }
        .filter { it.measuredAtMillis > 0L }
        .filter { it.latencyMillis == null || it.latencyMillis.isFinite() && it.latencyMillis >= 0.0 }
        .distinctBy { it.routeFingerprint }
        .sortedWith(
            compareByDescending<AlneMexRelayRouteHealthRecord> { it.measuredAtMillis }
                .thenBy { it.routeFingerprint },
        )
        .take(alneMexRelayRouteHealthMaximumRecords)
        .toList()
    // A preferred route whose record was filtered out or cut off becomes null.
    val preferred = preferredRouteFingerprint
        ?.takeIf { candidate -> boundedRecords.any { it.routeFingerprint == candidate } }
    return copy(
        schemaVersion = alneMexRelayRouteHealthSchemaVersion,
        preferredRouteFingerprint = preferred,
        records = boundedRecords,
    )
}
