/*
 * Describes where an attachment comes from: source and scope identity, presentation kind, optional
 * file metadata, and whether inline content is expected.
 */
package com.alnemex.android.ui.wallet

data class SqlAttachmentSourceAuthority(
    val sourceKind: String,
    val sourceId: String,
    val sourceRevision: String,
    val scopeKind: String,
    val scopeId: String,
    val presentationKind: String,
    val fileId: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val sha256Hex: String?,
    val inlineContentExpected: Boolean,
)
