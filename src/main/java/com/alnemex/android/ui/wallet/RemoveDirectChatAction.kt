/*
 * Removes a direct chat in two stages. First the store drops the peer's address and manual sort
 * key, and the result goes to updateChatListPreferences on the calling thread. Then a coroutine on
 * Dispatchers.IO resets contact requests and deletes the conversation through
 * ChatsTabDeleteDirectChat. The preference change is applied before, and independent of, the
 * repository work.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RemoveDirectChatAction(
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val row: CombinedChatListRow,
    private val scope: CoroutineScope,
    private val chatListPreferences: MutableState<ChatListPreferences>,
    private val contactRequestRepository: ContactRequestRepository,
    private val conversationRepository: ConversationRepository,
) : () -> Unit {
    override fun invoke() {
        updateChatListPreferences(
            prefs = chatListPreferences,
            next = chatListPreferencesStore.removeDirect(
                address = (row as CombinedChatListRow.Direct).row.conversation.peerAddress,
                manualKey = row.key,
            ),
        )
        // The background job belongs to the caller's scope, so cancelling that scope can stop the
        // cleanup after the preferences have already changed.
        scope.launch(Dispatchers.IO) {
            runContactRequestCleanupForDirectRemoval(
                contactRequestRepository = contactRequestRepository,
                direct = row,
                conversationRepository = conversationRepository,
            )
        }
    }
}

/** Resets the peer's contact requests and deletes the direct chat, as the chat list's delete does. */
internal suspend fun CoroutineScope.runContactRequestCleanupForDirectRemoval(
    contactRequestRepository: ContactRequestRepository,
    direct: CombinedChatListRow,
    conversationRepository: ConversationRepository,
) = ChatsTabDeleteDirectChat(contactRequestRepository, direct, conversationRepository)(this)
