/*
 * Holds an attachment's file name, MIME type, local file, size in bytes and an optional quality
 * tier, which may be null.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal data class QualityTransformedAttachment(
    val fileName: String,
    val mimeType: String,
    val localFile: File,
    val sizeBytes: Long,
    val qualityTier: ChatMediaQualityTier?
)
