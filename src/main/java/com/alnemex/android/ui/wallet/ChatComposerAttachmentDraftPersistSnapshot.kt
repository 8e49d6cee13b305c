/*
 * Hands a draft snapshot to the runtime's store, doing nothing when none exists.
 */
package com.alnemex.android.ui.wallet

private suspend fun persistSnapshot(snapshot: ChatComposerAttachmentDraft) {
    ChatComposerAttachmentDraftRuntime.storeOrNull()?.persist(snapshot)
}
