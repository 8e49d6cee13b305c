/*
 * Pairs a content file with its MIME type, size, hash and revision.
 */
package com.alnemex.android.db

import java.io.File

data class TimelineFullContentMaterializedFile(
    val file: File,
    val mimeType: String,
    val byteCount: Long,
    val contentSha256Hex: String,
    val sourceRevision: String,
)
