/*
 * Admits a restore bundle only if three checks pass: the journal validator accepts it, its
 * re-serialized canonical bytes match the input exactly, and a fresh decode agrees with the
 * validated backupId, export time, wallet root and network. Any mismatch fails with INVALID_PLAN.
 */
package com.alnemex.android.wallet.programmablebackup

internal object NativeProgrammableBackupRestoreBundlePreflight :
    ProgrammableBackupRestoreBundlePreflight {
    override fun preflight(
        canonicalBundle: ByteArray
    ): ProgrammableBackupMaterialNativeBundle {
        val journalBundle =
            NativeProgrammableBackupRestoreJournalBundleValidator.validate(canonicalBundle)
        if (!journalBundle.canonicalBundle().contentEquals(canonicalBundle)) {
            coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
        }
        // The freshly decoded bundle is what gets returned, not the journal view.
        return ProgrammableBackupMaterialNativeJson.decode(canonicalBundle).also { bundle ->
            if (bundle.backupId != journalBundle.backupId ||
                bundle.exportedAtMillis != journalBundle.exportedAtMillis ||
                bundle.snapshot.walletRootId != journalBundle.walletRootId ||
                bundle.snapshot.network != journalBundle.network
            ) {
                coordinatorFailure(ProgrammableBackupRestoreCoordinatorFailure.INVALID_PLAN)
            }
        }
    }
}
