/*
 * Computes a SHA-256 fingerprint over state snapshot rows so that two sets compare equal when they
 * differ only in derived or transient data. fingerprint passes each row through
 * canonicalProjection, which drops noise rows by kind, key or key prefix. Media kinds go through
 * canonicalMediaProjection. Every other row is encoded with its key, kind, timestamp and
 * key-sorted JSON. The projections are sorted before hashing, so row order does not change the
 * result.
 */
package com.alnemex.android.backup

import com.alnemex.android.db.StateSnapshotEntity
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AlneMexAutoBackupCanonicalSnapshotFingerprint {
    /**
     * Kinds are trimmed and lowercased before lookup, so entries here must be lowercase to match.
     */
    private val derivedNoiseKinds = setOf(
        "alnemex/backup-restore-floor",
        "alnemex/backup-restore-commit-v1",
        "alnemex/chat-processed-indexer-tx-v1",
        "alnemex/read-receipts",
        "groups_fast_feed_cursor_v1",
        "groups_fast_feed_join_preview_v1",
    )

    /**
     * Keys are only trimmed, never lowercased, so these match case-sensitively.
     */
    private val derivedNoiseKeys = setOf(
        "backup_restore_floor_v1",
        "sent_read_receipts_v1",
    )

    private val derivedNoiseKeyPrefixes = listOf(
        "backup_restore_commit_v1:",
        "chat_processed_indexer_tx_v1:",
        "groups_fast_feed:cursor:v1:",
        "groups_fast_feed:join_preview:v1:",
    )

    private val mediaKinds = setOf(
        "media_attachment_state_v1",
        "alnemex/backup-group-media-v1",
    )

    private val transientMediaFields = setOf(
        "downloadState",
        "errorText",
        "updatedAtMillis",
    )

    fun fingerprint(rows: List<StateSnapshotEntity>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Duplicate rows are kept, so a repeated row changes the hash.
        val projections = rows
            .mapNotNull(::canonicalProjection)
            .sorted()
        // Each projection is hashed with a 4-byte length prefix so boundaries stay unambiguous.
        projections.forEach { projection ->
            val bytes = projection.toByteArray(Charsets.UTF_8)
            // ByteBuffer writes the int big-endian, e.g. a 10-byte projection is prefixed with 00
            // 00 00 0A.
            digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
            digest.update(bytes)
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun canonicalProjection(snapshot: StateSnapshotEntity): String? {
        val key = snapshot.key.trim()
        val kind = snapshot.kind.trim().lowercase(Locale.US)
        if (kind in derivedNoiseKinds || key in derivedNoiseKeys) return null
        if (derivedNoiseKeyPrefixes.any { key.startsWith(it) }) return null
        if (kind in mediaKinds) return canonicalMediaProjection(snapshot, key, kind)
        return encodeFields(
            key,
            kind,
            snapshot.updatedAtMillis.toString(),
            canonicalJson(snapshot.json),
        )
    }

    private fun canonicalMediaProjection(
        snapshot: StateSnapshotEntity,
        key: String,
        kind: String,
    ): String? {
        // Media projections leave out the row's updatedAtMillis, unlike other rows. Media JSON
        // that does not parse as an object is kept only as trimmed raw text.
        val source = runCatching { JSONObject(snapshot.json) }.getOrNull()
            ?: return encodeFields(key, kind, snapshot.json.trim())
        val localPath = source.nullableTrimmedString("localPath")
        val previewPath = source.nullableTrimmedString("previewPath")
        // A media row with neither a non-blank localPath nor a non-blank previewPath adds nothing
        // to the hash.
        if (localPath == null && previewPath == null) return null

        val projected = JSONObject()
        // Paths are stored trimmed, and downloadState, errorText and updatedAtMillis are skipped,
        // so changes to those fields leave the fingerprint unchanged.
        source.keys().asSequence().sorted().forEach { field ->
            if (field in transientMediaFields) return@forEach
            when (field) {
                "localPath" -> projected.put(field, localPath ?: JSONObject.NULL)
                "previewPath" -> projected.put(field, previewPath ?: JSONObject.NULL)
                else -> projected.put(field, source.opt(field))
            }
        }
        return encodeFields(key, kind, canonicalJson(projected))
    }

    private fun JSONObject.nullableTrimmedString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotBlank() }
    }

    /**
     * Only a JSON object is canonicalized. Arrays, scalars or malformed text fall back to the
     * trimmed raw string.
     */
    private fun canonicalJson(raw: String): String =
        runCatching { canonicalJson(JSONObject(raw)) }.getOrElse { raw.trim() }

    private fun canonicalJson(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> "null"
        // Keys are emitted in sorted order at every depth, while array elements keep their order.
        value is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            JSONObject.quote(key) + ":" + canonicalJson(value.opt(key))
        }
        value is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { index ->
            canonicalJson(value.opt(index))
        }
        value is Number -> JSONObject.numberToString(value)
        value is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    // Length-prefixed concatenation: "<length>:<field>" for each field.
    private fun encodeFields(vararg fields: String): String = buildString {
        // The length is the UTF-16 char count, e.g. the fields "ab" and "x" encode as "2:ab1:x".
        fields.forEach { field ->
            append(field.length)
            append(':')
            append(field)
        }
    }
}
