/*
 * Function value that extracts the uploadId string from a recovery item.
 */
package com.alnemex.android.ui.wallet

internal object ItemUploadId : (ChatAcceptedAttachmentRecoveryItem) -> String {
    override fun invoke(item: ChatAcceptedAttachmentRecoveryItem): String =
        item.uploadId
}
