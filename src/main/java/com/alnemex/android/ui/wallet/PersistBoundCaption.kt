/*
 * Persists the bound caption draft, throwing IllegalStateException when no draft store is
 * available.
 */
package com.alnemex.android.ui.wallet

private suspend fun persistBoundCaption(boundCaptionDraft: ChatComposerAttachmentDraft) {
    val store = ChatComposerAttachmentDraftRuntime.storeOrNull() ?: error("composer_draft_store_unavailable")
    store.persist(boundCaptionDraft)
}
