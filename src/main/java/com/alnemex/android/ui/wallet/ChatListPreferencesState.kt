package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences

/** The chat list's current preferences, read from the shared state during composition. */
internal fun readChatListPreferences(state: MutableState<ChatListPreferences>): ChatListPreferences = state.value

/** Publishes preferences (loaded, observed or just saved) to the shared state. */
internal fun setChatListPreferences(state: MutableState<ChatListPreferences>, preferences: ChatListPreferences) {
    state.value = preferences
}
