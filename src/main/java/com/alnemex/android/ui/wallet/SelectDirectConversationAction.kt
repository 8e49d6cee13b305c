/*
 * Opens a direct row's conversation by passing its conversation id to onSelectConversation, and
 * any row that is not Direct throws ClassCastException.
 */
package com.alnemex.android.ui.wallet

internal class SelectDirectConversationAction(
    private val callbacks: ChatsTabCallbacks,
    private val row: CombinedChatListRow,
) : () -> Unit {
    override fun invoke() {
        callbacks.onSelectConversation((row as CombinedChatListRow.Direct).row.conversation.id)
    }
}
