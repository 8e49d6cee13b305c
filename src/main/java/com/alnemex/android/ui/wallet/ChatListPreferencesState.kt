package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences

/** The chat list's current preferences, read from the shared state during composition. */
internal fun readChatListPreferences(state: MutableState<ChatListPreferences>): ChatListPreferences = state.value

/** Publishes preferences (loaded, observed or just saved) to the shared state. */
internal fun setChatListPreferences(state: MutableState<ChatListPreferences>, preferences: ChatListPreferences) {
    state.value = preferences
}

/** Publishes the preferences a chat list action just stored (pin, archive, order, removal). */
internal fun updateChatListPreferences(prefs: MutableState<ChatListPreferences>, next: ChatListPreferences) {
    prefs.value = next
}

/** Opens or closes the archived chats view. */
internal fun setShowArchivedChats(state: MutableState<Boolean>, next: Boolean) {
    state.value = next
}
