/*
 * Reports the row model's message as displayed, whatever message the caller passes.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

private class MediaPreviewDisplayedHandler(
    private val onMediaPreviewDisplayed: (MessageEntity) -> Unit,
    private val model: ChatMessageRowModel,
) : (MessageEntity) -> Unit {
    override fun invoke(it: MessageEntity) {
        // Forwards model.message; the argument is ignored.
        onMediaPreviewDisplayed(model.message)
    }
}
