/*
 * Loads the stored chat preferences for the conversation's peer, looked up by its peer address.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore

internal suspend fun loadContactChatPreferences(
    store: ContactChatPreferencesStore,
    state: ConversationDetailState,
): ContactChatPreferences = store.load(state.conversation.peerAddress)
