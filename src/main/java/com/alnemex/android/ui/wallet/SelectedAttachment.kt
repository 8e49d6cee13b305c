/*
 * Carries a picked attachment's metadata and local file; preview bytes and quality tier may be
 * absent.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal data class SelectedAttachment(
    val fileName: String,
    val mimeType: String,
    val localFile: File,
    val sizeBytes: Long,
    val previewBytes: ByteArray?,
    val qualityTier: ChatMediaQualityTier?
)
