/*
 * Read-only journal entry handed to callers: public fields describe the backup, its stage and its
 * counters, while the bundle bytes and both tags stay private and leave only as copies. cursor()
 * packs the tags with stage, generation, revision and update time into a cursor, and toString
 * prints no value.
 */
package com.alnemex.android.wallet.programmablebackup

public class ProgrammableBackupRestoreJournalEntry internal constructor(
    public val backupId: String,
    public val walletRootId: String,
    public val network: ProgrammableBackupMaterialNetwork,
    public val exportedAtMillis: Long,
    public val stage: ProgrammableBackupRestoreJournalStage,
    public val generation: Long,
    public val revision: Long,
    public val createdAtMillis: Long,
    public val updatedAtMillis: Long,
    private val canonicalBundleValue: ByteArray,
    private val walletRootTagValue: ByteArray,
    private val bundleTagValue: ByteArray,
) {
    public fun canonicalBundle(): ByteArray = canonicalBundleValue.copyOf()

    public fun cursor(): ProgrammableBackupRestoreJournalCursor = ProgrammableBackupRestoreJournalCursor.issue(
        walletRootTagValue,
        bundleTagValue,
        stage,
        generation,
        revision,
        updatedAtMillis,
    )

    internal fun walletRootTag(): ByteArray = walletRootTagValue.copyOf()

    internal fun bundleTag(): ByteArray = bundleTagValue.copyOf()

    override fun toString(): String = "ProgrammableBackupRestoreJournalEntry(value=[redacted])"
}
