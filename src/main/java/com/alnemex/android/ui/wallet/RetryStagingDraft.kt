/*
 * Re-stages the draft by passing it to the runtime's private staging step.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

private suspend fun retryStagingDraft(
    context: Context,
    draft: ChatComposerAttachmentDraft,
) {
    ChatComposerAttachmentDraftRuntime.stagePrivately(context, draft)
}
