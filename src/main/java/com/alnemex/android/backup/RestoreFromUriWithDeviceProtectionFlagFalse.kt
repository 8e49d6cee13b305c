/*
 * Runs the manager's device-protection URI restore, with its flag argument fixed to false.
 */
package com.alnemex.android.backup

import android.net.Uri

internal suspend fun restoreFromUriWithDeviceProtectionFlagFalse(
    manager: AlneMexBackupManager,
    sourceUri: Uri,
): AlneMexBackupRestoreResult = manager.restoreFromUriWithDeviceProtectionInternal(sourceUri, false)
