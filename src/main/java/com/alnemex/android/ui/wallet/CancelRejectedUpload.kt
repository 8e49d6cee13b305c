package com.alnemex.android.ui.wallet

import android.content.Context

/**
 * Cancels only the voice worker for uploadId; stored drafts stay unchanged.
 */
private suspend fun cancelRejectedUpload(
    context: Context,
    uploadId: String,
) {
    ChatComposerAttachmentVoiceDependencyWorker.cancelForMediaUploadId(context, uploadId)
}
