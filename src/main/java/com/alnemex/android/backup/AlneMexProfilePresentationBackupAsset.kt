/*
 * Describes one profile visual asset to add to a backup.
 */
package com.alnemex.android.backup

import com.alnemex.android.profile.AlneMexVisualAssetStore
import java.io.File

internal data class AlneMexProfilePresentationBackupAsset(
    val sha256Hex: String,
    val kind: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sourceFile: File,
    val sourceParent: File
) {
    /**
     * The archive path is the hash plus the extension mapped from mimeType.
     */
    val entryName: String
        get() = "visual-assets/assets/$sha256Hex.${AlneMexVisualAssetStore.extensionForMimeType(mimeType)}"
}
