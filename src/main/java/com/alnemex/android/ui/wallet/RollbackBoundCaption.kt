/*
 * Rolls an owner's bound main caption back to its original draft; a null original throws
 * IllegalStateException before the runtime is called.
 */
package com.alnemex.android.ui.wallet

private suspend fun rollbackBoundCaption(
    normalizedOwner: String,
    originalCaptionDraft: ChatComposerAttachmentDraft?,
    boundCaptionDraft: ChatComposerAttachmentDraft,
) {
    ChatComposerAttachmentDraftRuntime.rollbackBoundMainCaption(
        ownerKey = normalizedOwner,
        original = checkNotNull(originalCaptionDraft),
        bound = boundCaptionDraft,
    )
}
