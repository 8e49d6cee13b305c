/*
 * Runs one delete-all pass under AlneMexBackupFileOperationGate.withLock and picks the target
 * afresh on each call. If AlneMexBackupFolderStore loads a saved folder, the pass uses that
 * folder's document tree; otherwise it uses MediaStore with the device SDK level. Only the
 * application context is stored, not the context passed in.
 */
package com.alnemex.android.backup

import android.content.Context
import android.os.Build

class AlneMexBackupDeletionService(context: Context) {
    private val appContext = context.applicationContext

    suspend fun deleteAllInCurrentTarget(): AlneMexBackupDeleteAllResult =
        AlneMexBackupFileOperationGate.withLock {
            AlneMexBackupDeletionCoordinator(currentTargetAccess()).deleteAllAndVerify()
        }

    private fun currentTargetAccess(): AlneMexBackupDeletionTargetAccess {
        val resolver = appContext.contentResolver
        val selectedFolder = AlneMexBackupFolderStore(appContext).load()
        return if (selectedFolder != null) {
            DocumentTreeBackupDeletionTarget(
                contentResolver = resolver,
                treeUri = selectedFolder.uri,
            )
        } else {
            MediaStoreBackupDeletionTarget(
                contentResolver = resolver,
                sdkInt = Build.VERSION.SDK_INT,
            )
        }
    }
}
