/*
 * Picks the verified manual backup export that matches the chosen protection mode and returns its
 * result unchanged.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.backup.AlneMexBackupOptions
import com.alnemex.android.backup.AlneMexVerifiedBackupExportResult
import com.alnemex.android.backup.exportVerifiedManualBackup
import com.alnemex.android.backup.exportVerifiedManualBackupWithDeviceProtection

/**
 * Only Portable mode uses cleanPassphrase; Device mode exports with device protection and ignores
 * the passphrase, so any string may be passed for it.
 */
internal suspend fun alneMexBackupPanelRunExportVerified(
    mode: BackupProtectionMode,
    manager: AlneMexBackupManager,
    uri: Uri,
    options: AlneMexBackupOptions,
    cleanPassphrase: String
): AlneMexVerifiedBackupExportResult = when (mode) {
    BackupProtectionMode.Device -> manager.exportVerifiedManualBackupWithDeviceProtection(uri, options)
    BackupProtectionMode.Portable -> manager.exportVerifiedManualBackup(uri, cleanPassphrase, options)
}
