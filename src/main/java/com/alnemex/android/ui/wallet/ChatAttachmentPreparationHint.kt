/*
 * Describes an attachment before it is prepared: a MIME type, plus an optional name, pixel size
 * and preview bytes. The companion holds preset defaults with every other field left unset.
 */
package com.alnemex.android.ui.wallet

data class ChatAttachmentPreparationHint(
    val mimeType: String,
    val fileName: String = "",
    val visualWidthPx: Int? = null,
    val visualHeightPx: Int? = null,
    val previewBytes: ByteArray? = null,
) {
    companion object {
        val Image = ChatAttachmentPreparationHint(mimeType = "image/*")
        val Video = ChatAttachmentPreparationHint(mimeType = "video/*")
        val File = ChatAttachmentPreparationHint(mimeType = "application/octet-stream")
    }
}
