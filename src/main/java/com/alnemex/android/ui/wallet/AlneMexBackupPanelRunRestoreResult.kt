/*
 * Routes a restore from the given Uri to the device-protected or passphrase-based restore call
 * according to the protection mode.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.backup.AlneMexBackupRestoreResult
import com.alnemex.android.backup.restoreFromUri
import com.alnemex.android.backup.restoreFromUriWithDeviceProtection

internal suspend fun alneMexBackupPanelRunRestoreResult(
    mode: BackupProtectionMode,
    manager: AlneMexBackupManager,
    uri: Uri,
    cleanPassphrase: String
): AlneMexBackupRestoreResult = when (mode) {
    BackupProtectionMode.Device -> manager.restoreFromUriWithDeviceProtection(uri)
    // The passphrase is read only in this branch.
    BackupProtectionMode.Portable -> manager.restoreFromUri(uri, cleanPassphrase)
}
