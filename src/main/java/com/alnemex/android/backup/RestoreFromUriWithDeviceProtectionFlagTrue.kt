/*
 * Runs the manager's device-protection URI restore, with its flag argument fixed to true.
 */
package com.alnemex.android.backup

import android.net.Uri

internal suspend fun restoreFromUriWithDeviceProtectionFlagTrue(
    manager: AlneMexBackupManager,
    sourceUri: Uri,
): AlneMexBackupRestoreResult = manager.restoreFromUriWithDeviceProtectionInternal(sourceUri, true)
