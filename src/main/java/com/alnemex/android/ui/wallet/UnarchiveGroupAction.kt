/*
 * Unarchives a group row through the store, passes the result to updateChatListPreferences and may
 * then close the archived-chats view.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore

internal class UnarchiveGroupAction(
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val archivedRows: List<CombinedChatListRow>,
    private val chatListPreferences: MutableState<ChatListPreferences>,
    private val showArchivedChats: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        updateChatListPreferences(
            prefs = chatListPreferences,
            next = chatListPreferencesStore.unarchiveGroup(
                groupId = (row as CombinedChatListRow.Group).row.group.groupId,
            ),
        )
        // The archivedRows size is the count from when this action was built, not after this
        // unarchive, and shouldExitChatArchiveAfterUnarchive decides from it whether to hide the
        // archive.
        if (shouldExitChatArchiveAfterUnarchive(remainingArchivedRowCount = archivedRows.size)) {
            setShowArchivedChats(showArchivedChats, next = false)
        }
    }
}
