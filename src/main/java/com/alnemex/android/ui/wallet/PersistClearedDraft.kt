/*
 * Saves a cleared draft, or nothing when no store exists.
 */
package com.alnemex.android.ui.wallet

private suspend fun persistClearedDraft(
    cleared: ChatComposerAttachmentDraft,
) {
    ChatComposerAttachmentDraftRuntime.storeOrNull()?.persist(cleared)
}
