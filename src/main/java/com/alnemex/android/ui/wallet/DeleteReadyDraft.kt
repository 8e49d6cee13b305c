/*
 * Deletes the draft's stored record by id, skipped when no store exists.
 */
package com.alnemex.android.ui.wallet

private suspend fun deleteReadyDraft(draft: ChatComposerAttachmentDraft) {
    ChatComposerAttachmentDraftRuntime.storeOrNull()?.delete(draft.id)
}
