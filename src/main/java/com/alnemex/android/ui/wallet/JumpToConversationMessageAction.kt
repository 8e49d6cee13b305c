/*
 * Turns a chat search result into a no-argument action that jumps, through the callbacks, to its
 * conversation and message.
 */
package com.alnemex.android.ui.wallet

private class JumpToConversationMessageAction(
    private val callbacks: ChatsTabCallbacks,
    private val result: ChatSearchResultModel,
) : () -> Unit {
    override fun invoke() {
        callbacks.onJumpToConversationMessage(
            result.conversation.id,
            result.message.id,
        )
    }
}
