package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ContactChatPreferences

internal fun readContactPreferences(state: MutableState<ContactChatPreferences>): ContactChatPreferences = state.value

internal fun writeContactPreferences(state: MutableState<ContactChatPreferences>, preferences: ContactChatPreferences) {
    state.value = preferences
}
