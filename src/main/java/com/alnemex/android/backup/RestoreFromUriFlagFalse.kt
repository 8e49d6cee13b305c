/*
 * Runs the manager's passphrase URI restore, with the third argument fixed to false.
 */
package com.alnemex.android.backup

import android.net.Uri

internal suspend fun restoreFromUriFlagFalse(
    manager: AlneMexBackupManager,
    sourceUri: Uri,
    passphrase: String,
): AlneMexBackupRestoreResult = manager.restoreFromUriInternal(sourceUri, passphrase, false)
