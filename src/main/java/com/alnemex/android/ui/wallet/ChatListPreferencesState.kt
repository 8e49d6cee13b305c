package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences

/** Publishes preferences (loaded, observed or just saved) to the shared state. */
internal fun setChatListPreferences(state: MutableState<ChatListPreferences>, preferences: ChatListPreferences) {
    state.value = preferences
}
