/*
 * Holds a reply's targetTxId plus optional quoted details of the referenced item, from text and
 * attachment to sender, time and thumbnail.
 */
package com.alnemex.android.protocol

data class AlneMexReplyReferenceSnapshot(
    val targetTxId: String,
    val quotedText: String? = null,
    val quotedAttachmentKind: String? = null,
    val quotedAttachmentName: String? = null,
    val quotedSenderAddress: String? = null,
    val quotedCreatedAtMillis: Long? = null,
    val quotedDurationSeconds: Double? = null,
    val quotedThumbnailBase64: String? = null,
)
