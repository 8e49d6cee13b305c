/*
 * Callback that archives the direct conversation shown in one row and puts the store's returned
 * preferences into Compose state.
 */
package com.alnemex.android.ui.wallet

internal class ChatsTabArchiveDirect(
    private val chatListPreferencesStore: com.alnemex.android.chat.ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val chatListPreferences: androidx.compose.runtime.MutableState<com.alnemex.android.chat.ChatListPreferences>,
) : () -> Unit {
    override fun invoke(): Unit {
        // The cast throws if the row is not a Direct row, so only wire this to direct-chat rows.
        chatListPreferences.value =
            chatListPreferencesStore.archiveDirect((row as CombinedChatListRow.Direct).row.conversation.peerAddress)
    }
}
