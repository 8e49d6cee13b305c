/*
 * Recovers an incomplete restore, then clears orphaned restore temp files from the app cache
 * directory.
 */
package com.alnemex.android.backup

import kotlin.jvm.internal.Ref

internal suspend fun AlneMexBackupManager.recoverIncompleteRestoreWithCleanup(
    orphanedTempCleanup: Ref.ObjectRef<BackupRestoreTempCleanupResult?>,
) {
    try {
        recoverIncompleteRestoreIfNeededLocked()
    } finally {
        // The finally block runs this cleanup even when recovery throws, and the caller receives
        // the cleanup result through the Ref.
        orphanedTempCleanup.element = cleanupOrphanedBackupRestoreTemps(appContext.cacheDir)
    }
}
