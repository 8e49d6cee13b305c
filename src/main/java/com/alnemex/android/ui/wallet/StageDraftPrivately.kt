/*
 * Stages a single draft through the runtime's private staging with the given context.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

private suspend fun stageDraftPrivately(
    appContext: Context,
    draft: ChatComposerAttachmentDraft,
) {
    ChatComposerAttachmentDraftRuntime.stagePrivately(appContext, draft)
}
