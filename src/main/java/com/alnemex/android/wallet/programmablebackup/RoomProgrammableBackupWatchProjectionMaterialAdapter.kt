/*
 * Builds a material batch from a restore journal entry. It decodes the entry's canonical bundle
 * and checks the decoded identity against the journal. It then runs the native preflight on the
 * snapshot and requires the store to already hold that exact subset. Any error ends as a
 * MATERIAL_REJECTED projection exception, and the bundle bytes are zeroed on every path.
 */
package com.alnemex.android.wallet.programmablebackup

internal class RoomProgrammableBackupWatchProjectionMaterialAdapter(
    private val store: RoomProgrammableBackupMaterialStore,
    private val nativePreflight: ProgrammableBackupMaterialSnapshotPreflight =
        NativeProgrammableBackupMaterialSnapshotPreflight,
) : ProgrammableBackupWatchProjectionMaterialPort {
    override suspend fun exactMaterial(
        journal: ProgrammableBackupRestoreJournalEntry,
    ): ProgrammableBackupMaterialBatch {
        val canonical = journal.canonicalBundle()
        return try {
            val form = ProgrammableBackupMaterialNativeJson.decode(canonical)
            val snapshot = form.snapshot
            // The decoded backup id, export time, wallet root and network must each equal the
            // journal's own values.
            if (
                form.backupId != journal.backupId ||
                form.exportedAtMillis != journal.exportedAtMillis ||
                snapshot.walletRootId != journal.walletRootId ||
                snapshot.network != journal.network
            ) {
                projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.MATERIAL_REJECTED)
            }
            nativePreflight.validate(snapshot)
            if (!store.containsExactSubset(snapshot)) {
                projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.MATERIAL_REJECTED)
            }
            snapshot.copyDetached()
        } catch (error: ProgrammableBackupWatchQueueProjectionException) {
            throw error
        } catch (error: Exception) {
            throw ProgrammableBackupWatchQueueProjectionException(
                ProgrammableBackupWatchQueueProjectionFailure.MATERIAL_REJECTED,
                error,
            )
        } finally {
            // Wipe the canonical bundle bytes once they are no longer needed.
            canonical.fill(0)
        }
    }
}
