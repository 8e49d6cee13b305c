/*
 * Describes a local file to archive by its path, MIME type and file name.
 */
package com.alnemex.android.ui.wallet

data class ChatComposerAttachmentArchiveSource(
    val localPath: String,
    val mimeType: String,
    val fileName: String
)
