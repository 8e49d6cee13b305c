/*
 * Pairs a stored message with a group flag, and derives its playlist key and the id used for
 * attachment state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

data class VoicePlaylistItem(
    val message: MessageEntity,
    val isGroup: Boolean
) {
    /**
     * Built fresh on each read from the message's conversation and id.
     */
    val key: VoicePlaylistKey
        get() = VoicePlaylistKey(
            scopeKind = if (isGroup) VoicePlaylistScopeKind.Group else VoicePlaylistScopeKind.Direct,
            scopeId = message.conversationId,
            messageId = message.id
        )

    // Negative group message ids map back to the id -(id + 1).
    val attachmentStateMessageId: Long
        get() = if (isGroup && message.id < 0L) -message.id - 1L else message.id
}
