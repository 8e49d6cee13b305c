/*
 * Callback that unarchives a row's direct conversation, stores the returned preferences, and may
 * leave the archive view.
 */
package com.alnemex.android.ui.wallet

internal class ChatsTabUnarchiveDirect(
    private val chatListPreferencesStore: com.alnemex.android.chat.ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val archivedRows: List<CombinedChatListRow>,
    private val chatListPreferences: androidx.compose.runtime.MutableState<com.alnemex.android.chat.ChatListPreferences>,
    private val showArchivedChats: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        chatListPreferences.value =
            chatListPreferencesStore.unarchiveDirect((row as CombinedChatListRow.Direct).row.conversation.peerAddress)
        // The decision uses the size of the archived list passed in at construction, not a recount
        // after this unarchive.
        if (shouldExitChatArchiveAfterUnarchive(archivedRows.size)) {
            showArchivedChats.value = false
        }
    }
}
