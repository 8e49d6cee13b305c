/*
 * Archives a group row as a no-argument callback: the store's archiveGroup result for the row's
 * group id goes to updateChatListPreferences along with the shared preferences state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore

internal class ArchiveGroupAction(
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val chatListPreferences: MutableState<ChatListPreferences>,
) : () -> Unit {
    /**
     * The row must be a CombinedChatListRow.Group, and any other kind throws ClassCastException
     * only when this runs.
     */
    override fun invoke() {
        updateChatListPreferences(
            prefs = chatListPreferences,
            next = chatListPreferencesStore.archiveGroup(
                groupId = (row as CombinedChatListRow.Group).row.group.groupId,
            ),
        )
    }
}
