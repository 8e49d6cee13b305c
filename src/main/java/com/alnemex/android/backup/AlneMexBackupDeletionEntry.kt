/*
 * One listed backup. Its URI string matches it between the two listings.
 */
package com.alnemex.android.backup

import android.net.Uri

internal data class AlneMexBackupDeletionEntry(
    val uri: Uri,
    val displayName: String,
)
