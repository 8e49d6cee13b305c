/*
 * Contract for uploading a reference attachment payload, reporting progress and returning a
 * string.
 */
package com.alnemex.android.fast

import com.alnemex.android.chat.RelayUploadProgressEvent

interface FastAttachmentReferenceUploader {
    suspend fun uploadReferencePayload(
        attachment: FastReferenceAttachment,
        onProgress: (RelayUploadProgressEvent) -> Unit,
    ): String
}
