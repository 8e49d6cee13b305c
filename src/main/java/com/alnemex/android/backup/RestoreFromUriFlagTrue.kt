/*
 * Runs the same passphrase URI restore, with the third argument fixed to true.
 */
package com.alnemex.android.backup

import android.net.Uri

internal suspend fun restoreFromUriFlagTrue(
    manager: AlneMexBackupManager,
    sourceUri: Uri,
    passphrase: String,
): AlneMexBackupRestoreResult = manager.restoreFromUriInternal(sourceUri, passphrase, true)
