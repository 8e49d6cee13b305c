/*
 * Writes every ChatListPreferences value the flow emits into the shared Compose state through
 * setChatListPreferences, one value per emit.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatListPreferences

import kotlinx.coroutines.flow.FlowCollector

internal class ChatPreferencesCollector(
    private val chatListPreferencesState: androidx.compose.runtime.MutableState<ChatListPreferences>,
) : FlowCollector<ChatListPreferences> {
    override suspend fun emit(value: ChatListPreferences) {
        setChatListPreferences(chatListPreferencesState, value)
    }
}
