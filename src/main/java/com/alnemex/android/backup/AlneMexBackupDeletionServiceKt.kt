/*
 * Shared helpers for backup deletion: a file-name test by suffix, the default MediaStore relative
 * path under the Documents directory, and a check for SDK level Q (Android 10) or later.
 */
@file:JvmName("AlneMexBackupDeletionServiceKt")

package com.alnemex.android.backup

import android.os.Build
import android.os.Environment
import java.util.Locale

/**
 * Surrounding spaces and letter case are ignored, so "A.ALNEMEX-BACKUP " matches.
 */
internal fun isAlneMexBackupFileName(displayName: String): Boolean =
    displayName.trim().lowercase(Locale.US).endsWith(".alnemex-backup")

internal val defaultMediaStoreBackupRelativePath: String
    get() = "${Environment.DIRECTORY_DOCUMENTS}/AlneMex Backups/"

internal fun supportsScopedMediaStoreBackupDeletion(sdkInt: Int): Boolean =
    sdkInt >= Build.VERSION_CODES.Q
