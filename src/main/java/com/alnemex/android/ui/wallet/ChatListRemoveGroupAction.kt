/*
 * Removes a group from the chat list. The preferences change first, on the calling thread, so the
 * new preferences reach the state before deletion starts. The group's stored data is then deleted
 * in a coroutine on Dispatchers.IO within the given scope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.db.GroupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatListRemoveGroupAction(
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val scope: CoroutineScope,
    private val chatListPreferencesState: MutableState<ChatListPreferences>,
    private val groupRepository: GroupRepository
) : () -> Unit {
    override fun invoke() {
        updateChatListPreferences(
            chatListPreferencesState,
            chatListPreferencesStore.removeGroup(
                (row as CombinedChatListRow.Group).row.group.groupId,
                row.key
            )
        )
        // Deletion runs in the given scope, so cancelling that scope can stop it after the
        // preferences have already changed.
        scope.launch(Dispatchers.IO) {
            removeGroupData(
                groupRepository,
                row
            )
        }
    }
}

/** Deletes the stored data of the group behind [row]; call it off the main thread. */
internal suspend fun removeGroupData(groupRepository: GroupRepository, row: CombinedChatListRow) {
    DeleteGroupAction(groupRepository, row)()
}
