/*
 * One failure. uri and displayName are null for failures of a whole listing.
 */
package com.alnemex.android.backup

import android.net.Uri

data class AlneMexBackupDeletionFailure(
    val uri: Uri?,
    val displayName: String?,
    val reason: AlneMexBackupDeletionFailureReason,
)
