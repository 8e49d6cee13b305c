/*
 * Removes a draft's voice copy; silently skipped without a store.
 */
package com.alnemex.android.ui.wallet

private suspend fun deleteVoiceCopyFile(
    draftId: String,
    rawPath: String,
) {
    ChatComposerAttachmentDraftRuntime.storeOrNull()?.deleteVoiceCopy(draftId, rawPath)
}
