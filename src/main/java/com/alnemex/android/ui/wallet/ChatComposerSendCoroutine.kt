/*
 * Returns a coroutine block that requests a send for the owner key; it reads state.draft only when
 * the block runs.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope

internal fun chatComposerSendCoroutine(
    attachmentDraftOwnerKey: String,
    state: ChatComposerState
): suspend CoroutineScope.() -> Unit {
    return {
        ChatComposerAttachmentDraftRuntime.requestSend(attachmentDraftOwnerKey, state.draft)
    }
}
