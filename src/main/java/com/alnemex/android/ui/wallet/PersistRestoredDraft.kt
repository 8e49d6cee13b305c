/*
 * Saves a restored draft and reports success; a missing store or any persist failure yields false.
 */
package com.alnemex.android.ui.wallet

private suspend fun persistRestoredDraft(
    restored: ChatComposerAttachmentDraft,
): Boolean = runCatching {
    (ChatComposerAttachmentDraftRuntime.storeOrNull() ?: error("composer_draft_store_unavailable"))
        .persist(restored)
    true
}.getOrDefault(false)
