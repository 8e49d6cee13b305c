/*
 * Maps an attachment draft to its id string as a function object.
 */
package com.alnemex.android.ui.wallet

private data object DraftIdSelector : (ChatComposerAttachmentDraft) -> String {
    override fun invoke(draft: ChatComposerAttachmentDraft): String = draft.id
}
