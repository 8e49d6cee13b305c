/*
 * Attachment metadata with a required kind and optional details, where cleaned id and URL values
 * are derived once at construction.
 */
package com.alnemex.android.pulse

data class PulseV2Attachment(
    val id: String,
    val kind: PulseV2AttachmentKind,
    val downloadUrl: String? = null,
    val thumbnailUrl: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val sizeBytes: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMillis: Int? = null,
    val expiresAtMillis: Long? = null,
    val sortIndex: Int = 0
) {
    /**
     * Body properties are outside equals, hashCode and copy, so ids differing only in padding
     * still compare unequal.
     */
    val normalizedId = id.trim()
    val safeDownloadUrl = downloadUrl.trimOrNull()
    val safeThumbnailUrl = thumbnailUrl.trimOrNull()
}
