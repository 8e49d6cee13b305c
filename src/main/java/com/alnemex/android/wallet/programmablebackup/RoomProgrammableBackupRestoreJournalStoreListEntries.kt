/*
 * Decodes up to limit journal rows after checking metadata and capacity. A null stage lists every
 * stage, and any other stage filters by its raw value.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupRestoreJournalStore.listEntries(
    crypto: ProgrammableBackupRestoreJournalCrypto,
    stage: ProgrammableBackupRestoreJournalStage?,
    limit: Int,
): List<ProgrammableBackupRestoreJournalEntry> {
    validateMetadataAndCapacity(crypto)
    val rows = if (stage == null) dao.listAll(limit) else dao.listByStage(stage.rawValue, limit)
    return rows.map { decode(it, crypto) }
}
