/*
 * Loads the peer's stored chat preferences on the IO dispatcher, keyed by the conversation's peer
 * address, and the caller suspends until the load returns.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadContactPreferences(
    contactPreferencesStore: ContactChatPreferencesStore,
    state: ConversationDetailState
): ContactChatPreferences =
    withContext(Dispatchers.IO) {
        contactPreferencesStore.load(state.conversation.peerAddress)
    }
