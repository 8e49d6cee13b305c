/*
 * Passes a removed draft to the runtime's cancelled-draft cleanup.
 */
package com.alnemex.android.ui.wallet

private suspend fun cleanupRemovedDraft(
    removed: ChatComposerAttachmentDraft,
) {
    ChatComposerAttachmentDraftRuntime.cleanupCancelledDraft(removed)
}
