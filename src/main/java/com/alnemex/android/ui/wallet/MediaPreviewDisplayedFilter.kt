/*
 * Forwards a displayed message to onMediaPreviewDisplayed only when its id is a key in
 * fastModelsBySyntheticId.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

private class MediaPreviewDisplayedFilter(
    private val fastModelsBySyntheticId: Map<Long, FastChatMessageRowModel>,
    private val onMediaPreviewDisplayed: (MessageEntity) -> Unit,
) : (MessageEntity) -> Unit {
    override fun invoke(message: MessageEntity) {
        // Ids missing from the map are dropped silently.
        if (message.id in fastModelsBySyntheticId) {
            onMediaPreviewDisplayed(message)
        }
    }
}
