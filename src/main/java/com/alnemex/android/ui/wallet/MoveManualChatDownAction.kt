/*
 * Moves a direct row one step down in the manual chat order. The store's moveManualChatKey
 * receives the row key, direction 1 and the visible keys, and its result goes to
 * updateChatListPreferences with the shared state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore

internal class MoveManualChatDownAction(
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val combinedKeys: List<String>,
    private val chatListPreferences: MutableState<ChatListPreferences>,
) : () -> Unit {
    override fun invoke() {
        updateChatListPreferences(
            prefs = chatListPreferences,
            next = chatListPreferencesStore.moveManualChatKey(
                key = (row as CombinedChatListRow.Direct).key,
                direction = 1,
                visibleKeys = combinedKeys,
            ),
        )
    }
}
