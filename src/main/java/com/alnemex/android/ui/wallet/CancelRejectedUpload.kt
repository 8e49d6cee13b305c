/*
 * Cancels the voice dependency work queued for one media upload id.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

internal suspend fun cancelRejectedUpload(
    context: Context,
    uploadId: String,
) {
    ChatComposerAttachmentVoiceDependencyWorker.cancelForMediaUploadId(context, uploadId)
}
