/*
 * Converts backup journals and completion markers to and from JSON text. Single records use
 * schemaVersion 1, and archives use schemaVersion 2 with an array of version-1 objects. Archive
 * encoders reuse the single-record encoders, and archive decoders reuse the single-record
 * decoders, so each entry has exactly the single-record format. Decoding checks every field with
 * require, which throws IllegalArgumentException, while missing keys fail in the org.json getters.
 * Entries are keyed by owner binding hash plus revision, and a journal may have no owner.
 */
package com.alnemex.android.growth

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object GrowthIdentityBackupStateCodec {
    /**
     * When decoded, journals in these phases must carry both an owner hash and a revision; other
     * phases may be unowned.
     */
    private val ownerRequiredPhases = setOf(
        GrowthIdentityBackupPhase.BackupPending,
        GrowthIdentityBackupPhase.WritingBackup,
        GrowthIdentityBackupPhase.Finishing,
        GrowthIdentityBackupPhase.Complete,
        GrowthIdentityBackupPhase.BackupUnavailable,
        GrowthIdentityBackupPhase.BackupFailed,
    )
    /**
     * Both archive sizes are checked on encode and again on decode.
     */
    private const val maxCompletionArchiveEntries = 128
    private const val maxJournalArchiveEntries = 128
    /**
     * Unowned journals sort first, then owned ones by hash and revision; for example, [b:2,
     * unowned, a:5] becomes [unowned, a:5, b:2].
     */
    private val journalComparator = compareBy<GrowthIdentityBackupJournal> { it.ownerBindingHash != null }
        .thenBy { it.ownerBindingHash.orEmpty() }
        .thenBy { it.ownerRevision ?: 0L }

    fun encode(journal: GrowthIdentityBackupJournal): String = JSONObject()
        .put("schemaVersion", 1)
        .put("operationId", journal.operationId)
        .put("phase", journal.phase.wireName)
        .put("createdAtMillis", journal.createdAtMillis)
        .put("updatedAtMillis", journal.updatedAtMillis)
        .also {
            // Owner hash and revision must be present together or absent together, so the non-null
            // assertion on the revision below holds.
            require((journal.ownerBindingHash == null) == (journal.ownerRevision == null))
            journal.ownerBindingHash?.let { hash ->
                it.put("ownerBindingHash", hash)
                it.put("ownerRevision", journal.ownerRevision!!)
            }
        }.toString()

    /**
     * Sorting makes the output order independent of the input order.
     */
    fun encodeJournals(journals: List<GrowthIdentityBackupJournal>): String {
        requireJournalArchive(journals)
        return JSONObject()
            .put("schemaVersion", 2)
            .put(
                "journals",
                JSONArray().apply {
                    // Each journal is encoded to a string and reparsed, so the archive entry keeps
                    // schemaVersion 1.
                    journals.sortedWith(journalComparator).forEach { put(JSONObject(encode(it))) }
                },
            )
            .toString()
    }

    fun encode(marker: GrowthIdentityBackupCompletionMarker): String = JSONObject()
        .put("schemaVersion", 1)
        .put("operationId", marker.operationId)
        .put("ownerBindingHash", marker.ownerBindingHash)
        .put("ownerRevision", marker.ownerRevision)
        .put("backupReceiptHash", marker.backupReceiptHash)
        .put("completedAtMillis", marker.completedAtMillis)
        .also { json -> marker.acknowledgedAtMillis?.let { json.put("acknowledgedAtMillis", it) } }
        .toString()

    fun encodeCompletions(markers: List<GrowthIdentityBackupCompletionMarker>): String {
        require(markers.size <= maxCompletionArchiveEntries)
        // No two markers may share the same owner hash and revision pair.
        require(markers.distinctBy(::ownerKey).size == markers.size)
        return JSONObject()
            .put("schemaVersion", 2)
            .put(
                "markers",
                JSONArray().apply {
                    markers.sortedWith(
                        compareBy<GrowthIdentityBackupCompletionMarker> { it.ownerBindingHash }
                            .thenBy { it.ownerRevision },
                    ).forEach { put(JSONObject(encode(it))) }
                },
            )
            .toString()
    }

    fun decodeJournal(raw: String): GrowthIdentityBackupJournal = JSONObject(raw).run {
        require(optInt("schemaVersion", -1) == 1)
        val operationId = getString("operationId")
        // The parsed value is discarded; this call only rejects an id that is not UUID text.
        UUID.fromString(operationId)
        // A null result from fromWireName fails here.
        val phase = requireNotNull(GrowthIdentityBackupPhase.fromWireName(getString("phase")))
        val createdAtMillis = getLong("createdAtMillis")
        require(createdAtMillis > 0L)
        val updatedAtMillis = getLong("updatedAtMillis")
        // Equal timestamps are allowed, but updated may not precede created.
        require(updatedAtMillis >= createdAtMillis)
        // optString yields an empty string when the key is absent, so an absent value and a blank
        // value both mean no owner.
        val ownerHash = optString("ownerBindingHash").takeIf { it.isNotBlank() }
        ownerHash?.let(::requireHash)
        val ownerRevision = if (has("ownerRevision")) {
            // A revision of zero or below is rejected.
            getLong("ownerRevision").also { require(it > 0L) }
        } else {
            null
        }
        require((ownerHash == null) == (ownerRevision == null))
        // For example, a Complete journal with no owner is rejected.
        require(phase !in ownerRequiredPhases || (ownerHash != null && ownerRevision != null))
        GrowthIdentityBackupJournal(
            operationId = operationId,
            phase = phase,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
            ownerBindingHash = ownerHash,
            ownerRevision = ownerRevision,
        )
    }

    /**
     * Archive rules are re-checked after per-entry decoding, and the result is sorted like the
     * encoded form.
     */
    fun decodeJournals(raw: String): List<GrowthIdentityBackupJournal> = JSONObject(raw).run {
        require(optInt("schemaVersion", -1) == 2)
        val values = getJSONArray("journals")
        // The size limit is checked before any entry is decoded.
        require(values.length() <= maxJournalArchiveEntries)
        (0 until values.length()).map { decodeJournal(values.getJSONObject(it).toString()) }
            .also(::requireJournalArchive)
            .sortedWith(journalComparator)
    }

    fun decodeCompletion(raw: String): GrowthIdentityBackupCompletionMarker = decodeCompletion(JSONObject(raw))

    fun decodeCompletions(raw: String): List<GrowthIdentityBackupCompletionMarker> = JSONObject(raw).run {
        require(optInt("schemaVersion", -1) == 2)
        val values = getJSONArray("markers")
        require(values.length() <= maxCompletionArchiveEntries)
        (0 until values.length())
            .map { decodeCompletion(values.getJSONObject(it)) }
            .also { require(it.distinctBy(::ownerKey).size == it.size) }
    }

    private fun decodeCompletion(json: JSONObject) = json.run {
        require(optInt("schemaVersion", -1) == 1)
        val operationId = getString("operationId")
        UUID.fromString(operationId)
        val ownerHash = getString("ownerBindingHash").also(::requireHash)
        val ownerRevision = getLong("ownerRevision").also { require(it > 0L) }
        val receiptHash = getString("backupReceiptHash").also(::requireHash)
        val completedAtMillis = getLong("completedAtMillis").also { require(it > 0L) }
        // An absent, zero or negative value means the marker is not acknowledged and becomes null.
        val acknowledgedAtMillis = optLong("acknowledgedAtMillis", 0L).takeIf { it > 0L }
        // Acknowledgement may not precede completion.
        acknowledgedAtMillis?.let { require(it >= completedAtMillis) }
        GrowthIdentityBackupCompletionMarker(
            operationId,
            ownerHash,
            ownerRevision,
            receiptHash,
            completedAtMillis,
            acknowledgedAtMillis,
        )
    }

    private fun ownerKey(marker: GrowthIdentityBackupCompletionMarker) =
        "${marker.ownerBindingHash}:${marker.ownerRevision}"

    /**
     * Every unowned journal maps to the empty key, so a second one also counts as a duplicate
     * here.
     */
    private fun journalKey(journal: GrowthIdentityBackupJournal) =
        journal.ownerBindingHash?.let { "$it:${journal.ownerRevision}" }.orEmpty()

    private fun requireJournalArchive(journals: List<GrowthIdentityBackupJournal>) {
        require(journals.size <= maxJournalArchiveEntries)
        // An archive holds at most one journal without an owner.
        require(journals.count { it.ownerBindingHash == null } <= 1)
        require(journals.distinctBy(::journalKey).size == journals.size)
    }

    /** Accepts exactly 64 lowercase hex characters. */
    private fun requireHash(value: String) {
        require(value.length == 64)
        require(value.all { it in '0'..'9' || it in 'a'..'f' })
    }
}
