package com.alnemex.android.backup

import android.net.Uri

/**
 * The folder store sets displayName to "AlneMex Backups" when none was saved.
 */
data class AlneMexBackupFolder(
    val uri: Uri,
    val displayName: String,
)
