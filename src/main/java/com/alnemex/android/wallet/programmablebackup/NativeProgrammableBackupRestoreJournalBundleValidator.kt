/*
 * Turns canonical bundle bytes into a validated journal entry. It decodes them, runs the snapshot
 * preflight and the export finalizer over them, and requires that canonicalization leaves the
 * bytes unchanged.
 */
package com.alnemex.android.wallet.programmablebackup

internal object NativeProgrammableBackupRestoreJournalBundleValidator :
    ProgrammableBackupRestoreJournalBundleValidator {
    override fun validate(canonicalBundle: ByteArray): ProgrammableBackupRestoreJournalValidatedBundle {
        // The copy is both checked and stored, so later writes to the caller's array cannot alter
        // what was validated.
        val bytes = canonicalBundle.copyOf()
        val decoded = try {
            ProgrammableBackupMaterialNativeJson.decode(bytes)
        } catch (error: Exception) {
            throw ProgrammableBackupRestoreJournalException(
                ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE,
                error
            )
        }
        try {
            NativeProgrammableBackupMaterialSnapshotPreflight.validate(
                decoded.snapshot
            )
            val canonical =
                NativeProgrammableBackupExportBundleFinalizer.canonicalizeAndPreflight(
                    bytes,
                    decoded.backupId,
                    decoded.snapshot
                )
            // Also requires a positive export time, so 0 or a negative millis value is rejected,
            // and a wallet root that is not blank.
            if (!canonical.contentEquals(bytes) ||
                decoded.exportedAtMillis <= 0L ||
                decoded.snapshot.walletRootId.isBlank()
            ) {
                restoreJournalFailure(
                    ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE
                )
            }
        } catch (error: ProgrammableBackupRestoreJournalException) {
            // A journal exception raised inside the try passes through unchanged. Any other
            // failure, including export or material validation errors, becomes INVALID_BUNDLE.
            throw error
        } catch (error: Exception) {
            throw ProgrammableBackupRestoreJournalException(
                ProgrammableBackupRestoreJournalFailure.INVALID_BUNDLE,
                error
            )
        }
        return ProgrammableBackupRestoreJournalValidatedBundle(
            backupId = decoded.backupId,
            walletRootId = decoded.snapshot.walletRootId,
            network = decoded.snapshot.network,
            exportedAtMillis = decoded.exportedAtMillis,
            bytes = bytes
        )
    }
}
