/*
 * Reads the peer's preferences back from the store and hands them, with the state holder, to
 * writeContactPreferences. Only after that does it report the saved settings through the
 * callbacks.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore

private suspend fun saveContactPreferences(
    callbacks: ConversationDetailCallbacks,
    contactPreferencesStore: ContactChatPreferencesStore,
    state: ConversationDetailState,
    contactPreferences: MutableState<ContactChatPreferences>
) {
    writeContactPreferences(
        contactPreferences,
        loadContactPreferences(contactPreferencesStore, state)
    )
    callbacks.onContactSettingsSaved()
}
