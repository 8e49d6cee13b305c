/*
 * Converts one relay upload progress event into the chat upload progress entry for uploadId. It
 * maps the phase and copies the uploaded and total byte counts.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.RelayUploadProgressEvent

/**
 * errorMessage is null on every call, so this path never records an error. The map is read and
 * written only through the supplied getter and setter.
 */
internal fun uploadedPayloadProgressUpdate(
    uploadId: String,
    event: RelayUploadProgressEvent,
    getActiveUploadProgress: () -> Map<String, ChatUploadProgressModel>,
    setActiveUploadProgress: (Map<String, ChatUploadProgressModel>) -> Unit
) =
    updateUploadProgress(
        uploadId = uploadId,
        uploadedBytes = event.uploadedBytes,
        totalBytes = event.totalBytes,
        phase = relayUploadPhaseToChatUploadPhase(event.phase),
        errorMessage = null,
        getActiveUploadProgressMap = getActiveUploadProgress,
        setActiveUploadProgressMap = setActiveUploadProgress
    )
