/*
 * Writes the restored draft back, silently skipped when no store exists.
 */
package com.alnemex.android.ui.wallet

private suspend fun restoreBoundMainCaption(restored: ChatComposerAttachmentDraft) {
    ChatComposerAttachmentDraftRuntime.storeOrNull()?.persist(restored)
}
