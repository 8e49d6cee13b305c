/*
 * Holds one backup file's location, display name, size and modification time.
 */
package com.alnemex.android.backup

import android.net.Uri

data class AlneMexBackupCandidate(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
)
