package com.alnemex.android.backup

import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneMexRestoreCrashJournalRecordTest {
    private val binding = AlneMexRestoreCrashWalletBinding(
        ownerAddress = "kaspa:qzowner",
        walletRootId = UUID.randomUUID().toString(),
        network = "mainnet",
        walletRevision = 3L,
    )

    private val prepared = AlneMexRestoreCrashJournalRecord(
        operationId = UUID.randomUUID().toString(),
        backupSha256 = "ab".repeat(32),
        exportedAtMillis = 900L,
        walletBindings = listOf(binding),
        phase = AlneMexRestoreCrashPhase.Prepared,
        createdAtMillis = 1_000L,
        updatedAtMillis = 1_000L,
        preimage = JSONObject().put("safePreferences", JSONObject().put("alnemex_settings", JSONObject().put("theme", "night"))),
        expectedPostimage = null,
    ).validated()

    @Test
    fun journalRecordAdvancesThroughItsStoredFormAndRefusesASkippedPhase() {
        val mutating = prepared.withPhase(AlneMexRestoreCrashPhase.Mutating, nowMillis = 900L)
        // A clock that went back still moves the record forward.
        assertEquals(1_001L, mutating.updatedAtMillis)

        val reread = AlneMexRestoreCrashJournalRecord.fromJson(JSONObject(mutating.toJson().toString()))
        assertEquals(mutating.toJson().toString(), reread.toJson().toString())
        assertEquals(listOf(binding), reread.walletBindings)

        // Commit is reachable only through a verified postimage.
        val skipped = assertThrows(AlneMexBackupException::class.java) {
            reread.withPhase(AlneMexRestoreCrashPhase.Committed, nowMillis = 2_000L)
        }
        assertEquals("backup_restore_journal_stale_phase", skipped.message)
        val postimageless = assertThrows(AlneMexBackupException::class.java) {
            reread.withPhase(AlneMexRestoreCrashPhase.PostimageVerified, nowMillis = 2_000L, newExpectedPostimage = null)
        }
        assertEquals("backup_restore_journal_corrupt", postimageless.message)
    }

    @Test
    fun storedJournalWithAnExtraFieldIsCorrupt() {
        val tampered = prepared.toJson().put("note", "x")
        val failure = assertThrows(AlneMexBackupException::class.java) {
            AlneMexRestoreCrashJournalRecord.fromJson(tampered)
        }
        assertEquals("backup_restore_journal_corrupt", failure.message)
    }
}
