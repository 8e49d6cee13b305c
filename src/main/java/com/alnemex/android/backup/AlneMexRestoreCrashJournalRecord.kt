/*
 * Models a journal entry for a restore that must survive a crash, converting it to and from a
 * strict JSON shape and enforcing its invariants. fromJson accepts only the exact expected key set
 * and schemaVersion 1, builds the record and runs validated, so a loaded record passes the same
 * checks as one built in memory. withPhase moves the record forward only along transitions the
 * phase allows, advances updatedAtMillis and revalidates. JSON objects are copied by reserialising
 * them, so later edits to the caller's objects don't reach the record or its output.
 */
package com.alnemex.android.backup

import java.util.Locale
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

data class AlneMexRestoreCrashJournalRecord(
    val operationId: String,
    val backupSha256: String,
    val exportedAtMillis: Long,
    val walletBindings: List<AlneMexRestoreCrashWalletBinding>,
    val phase: AlneMexRestoreCrashPhase,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val preimage: JSONObject,
    val expectedPostimage: JSONObject?
) {
    @Throws(AlneMexBackupException::class)
    fun validated(): AlneMexRestoreCrashJournalRecord {
        // operationId must already be a UUID in canonical lowercase form; an uppercase spelling
        // parses here but fails the equality check below.
        val canonicalOperation = runCatching { UUID.fromString(operationId).toString().lowercase(Locale.US) }
            .getOrElse { throw AlneMexBackupException("backup_restore_journal_corrupt", it) }
        // Besides the ranges, bindings must have unique walletRootId values and already equal
        // their validated, deduplicated, root-sorted form, so an unsorted list counts as corrupt.
        if (
            canonicalOperation != operationId ||
            !backupSha256.matches(lowerHexSha256) ||
            exportedAtMillis <= 0L ||
            createdAtMillis <= 0L ||
            updatedAtMillis < createdAtMillis ||
            walletBindings.map { it.walletRootId }.distinct().size != walletBindings.size ||
            walletBindings != walletBindings.map { it.validated() }.distinct().sortedBy { it.walletRootId } ||
            (phase.requiresPostimage && expectedPostimage == null) ||
            // Preimage is capped at 96 MiB of UTF-8.
            preimage.toString().toByteArray(Charsets.UTF_8).size > 100663296
        ) throw AlneMexBackupException("backup_restore_journal_corrupt")
        return this
    }

    /**
     * Writes the key set that fromJson requires, with an absent postimage written as explicit JSON
     * null rather than omitted.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("operationId", operationId)
        .put("backupSha256", backupSha256)
        .put("exportedAtMillis", exportedAtMillis)
        .put("walletBindings", JSONArray(walletBindings.map { it.toJson() }))
        .put("phase", phase.wireName)
        .put("createdAtMillis", createdAtMillis)
        .put("updatedAtMillis", updatedAtMillis)
        .put("preimage", JSONObject(preimage.toString()))
        .put("expectedPostimage", expectedPostimage?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)

    @Throws(AlneMexBackupException::class)
    fun withPhase(
        next: AlneMexRestoreCrashPhase,
        nowMillis: Long,
        newExpectedPostimage: JSONObject? = expectedPostimage
    ): AlneMexRestoreCrashJournalRecord {
        // A disallowed transition throws before any field changes, so the original record stays
        // usable.
        if (!phase.canAdvanceTo(next)) {
            throw AlneMexBackupException("backup_restore_journal_stale_phase")
        }
        // The new timestamp is at least one past the old one even if the clock went back:
        // updatedAtMillis 1000 and nowMillis 900 give 1001. Overflow at Long.MAX_VALUE becomes a
        // stale-phase error.
        val updatedAt = runCatching { max(nowMillis, Math.addExact(updatedAtMillis, 1L)) }
            .getOrElse { throw AlneMexBackupException("backup_restore_journal_stale_phase", it) }
        return copy(
            phase = next,
            updatedAtMillis = updatedAt,
            expectedPostimage = newExpectedPostimage?.let { JSONObject(it.toString()) }
        ).validated()
    }

    companion object {
        @Throws(AlneMexBackupException::class)
        fun fromJson(raw: JSONObject): AlneMexRestoreCrashJournalRecord {
            // Missing and extra keys both fail, so expectedPostimage must be present even when it
            // holds null.
            val keys = raw.keys().asSequence().toSet()
            if (
                keys != journalRecordKeys ||
                raw.optInt("schemaVersion", -1) != 1
            ) throw AlneMexBackupException("backup_restore_journal_corrupt")
            // Absent or non-numeric timestamps fall back to -1, which validated then rejects.
            return AlneMexRestoreCrashJournalRecord(
                operationId = raw.optString("operationId"),
                backupSha256 = raw.optString("backupSha256"),
                exportedAtMillis = raw.optLong("exportedAtMillis", -1L),
                walletBindings = raw.optJSONArray("walletBindings")?.let { values ->
                    buildList {
                        for (index in 0 until values.length()) {
                            add(
                                AlneMexRestoreCrashWalletBinding.fromJson(
                                    values.optJSONObject(index)
                                        ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
                                )
                            )
                        }
                    }
                } ?: throw AlneMexBackupException("backup_restore_journal_corrupt"),
                phase = AlneMexRestoreCrashPhase.fromWireName(raw.optString("phase")),
                createdAtMillis = raw.optLong("createdAtMillis", -1L),
                updatedAtMillis = raw.optLong("updatedAtMillis", -1L),
                preimage = raw.optJSONObject("preimage")
                    ?: throw AlneMexBackupException("backup_restore_journal_corrupt"),
                expectedPostimage = if (raw.isNull("expectedPostimage")) {
                    null
                } else {
                    // A present value that is neither JSON null nor an object, such as a string,
                    // is treated as corruption.
                    raw.optJSONObject("expectedPostimage")
                        ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
                }
            ).validated()
        }
    }
}
