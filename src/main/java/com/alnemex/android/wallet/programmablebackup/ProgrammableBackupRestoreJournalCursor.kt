/*
 * Carries a snapshot of one journal row's position: its two tags, stage, generation, revision and
 * update time. It can only be built through issue, because the private constructor also demands
 * the internal seal object and init rejects any other. Tag arrays are copied on the way in and
 * out, so no holder can change another holder's bytes.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupRestoreJournalCursor private constructor(
    private val walletRootTagValue: ByteArray,
    private val bundleTagValue: ByteArray,
    val stage: ProgrammableBackupRestoreJournalStage,
    val generation: Long,
    val revision: Long,
    val updatedAtMillis: Long,
    private val seal: Any,
) {
    init {
        check(seal === ProgrammableBackupRestoreJournalCursorSeal)
    }

    internal fun walletRootTag(): ByteArray = walletRootTagValue.copyOf()

    internal fun bundleTag(): ByteArray = bundleTagValue.copyOf()

    /**
     * Init already rejects any other seal, so every cursor that gets built answers true here.
     */
    internal fun hasValidProvenance(): Boolean =
        seal === ProgrammableBackupRestoreJournalCursorSeal

    override fun toString(): String = "ProgrammableBackupRestoreJournalCursor(value=[redacted])"

    companion object {
        internal fun issue(
            walletRootTag: ByteArray,
            bundleTag: ByteArray,
            stage: ProgrammableBackupRestoreJournalStage,
            generation: Long,
            revision: Long,
            updatedAtMillis: Long,
        ): ProgrammableBackupRestoreJournalCursor =
            ProgrammableBackupRestoreJournalCursor(
                walletRootTag.copyOf(),
                bundleTag.copyOf(),
                stage,
                generation,
                revision,
                updatedAtMillis,
                ProgrammableBackupRestoreJournalCursorSeal,
            )
    }
}
