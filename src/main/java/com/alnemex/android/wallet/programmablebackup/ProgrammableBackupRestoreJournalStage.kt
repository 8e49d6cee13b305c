/*
 * Orders the restore stages by raw value; fromRawValue maps an integer back to a stage, and next
 * moves up by one, returning null after LOCAL_COMPLETE.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupRestoreJournalStage(
    val rawValue: Int,
) {
    PREPARED(0),
    MATERIAL(1),
    VAULT(2),
    SCHEDULED(3),
    INACTIVITY(4),
    LOCAL_COMPLETE(5),

    ;

    fun next(): ProgrammableBackupRestoreJournalStage? =
        entries.firstOrNull { it.rawValue == rawValue + 1 }

    companion object {
        fun fromRawValue(value: Int): ProgrammableBackupRestoreJournalStage? =
            entries.firstOrNull { it.rawValue == value }
    }
}
