/*
 * Flips a direct chat's pinned state: togglePinnedDirect gets the peer address, not the row key.
 * The returned preferences go to updateChatListPreferences with the shared state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore

internal class TogglePinnedDirectAction(
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val chatListPreferences: MutableState<ChatListPreferences>,
) : () -> Unit {
    override fun invoke() {
        updateChatListPreferences(
            prefs = chatListPreferences,
            next = chatListPreferencesStore.togglePinnedDirect(
                (row as CombinedChatListRow.Direct).row.conversation.peerAddress,
            ),
        )
    }
}
