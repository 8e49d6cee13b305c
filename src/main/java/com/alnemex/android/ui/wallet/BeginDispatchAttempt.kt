/*
 * Begins a dispatch: persists the draft under uploadId, queues voice dependency work for a ready
 * recording, and returns the draft when the request may dispatch, else rolls back and returns
 * null.
 */
package com.alnemex.android.ui.wallet

internal suspend fun beginDispatchAttempt(
    draft: ChatComposerAttachmentDraft,
    uploadId: String,
    request: ChatComposerAttachmentSendRequest,
    ownerKey: String,
    draftId: String,
): ChatComposerAttachmentDraft? = runCatching {
    (ChatComposerAttachmentDraftRuntime.storeOrNull() ?: error("composer_draft_store_unavailable"))
        .persist(draft, uploadId)
    // Reached only if persist succeeded; a missing store throws into the getOrElse below.
    if (
        draft.voicePhase == ChatComposerAttachmentVoicePhase.Ready &&
        draft.voiceFilePath != null
    ) {
        ChatComposerAttachmentVoiceDependencyWorker.createAndEnqueue(
            checkNotNull(ChatComposerAttachmentDraftRuntime.applicationContext),
            draft,
            uploadId,
        )
    }
    if (ChatComposerAttachmentDraftRuntime.canDispatch(request)) {
        draft
    } else {
        // Rollback: cancel queued work, re-save the draft without its upload id at storageRevision
        // + 1, then clear the dispatch.
        ChatComposerAttachmentDraftRuntime.applicationContext?.let {
            ChatComposerAttachmentVoiceDependencyWorker.cancelForMediaUploadId(it, uploadId)
        }
        ChatComposerAttachmentDraftRuntime.storeOrNull()
            ?.persist(
                draft.copy(
                    dispatchUploadId = null,
                    storageRevision = draft.storageRevision + 1L,
                ),
            )
        ChatComposerAttachmentDraftRuntime.clearDispatch(ownerKey, draftId, uploadId)
        null
    }
}.getOrElse {
    // Any throw, such as a null applicationContext at checkNotNull, skips re-saving and only
    // cancels work and clears the dispatch.
    ChatComposerAttachmentDraftRuntime.applicationContext?.let {
        ChatComposerAttachmentVoiceDependencyWorker.cancelForMediaUploadId(it, uploadId)
    }
    ChatComposerAttachmentDraftRuntime.clearDispatch(ownerKey, draftId, uploadId)
    null
}
