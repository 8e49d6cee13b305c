/*
 * Suspending callback that deletes a direct chat. It first resets contact-request state for the
 * peer, then removes the conversation by id and peer address.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope

internal class ChatsTabDeleteDirectChat(
    private val contactRequestRepository: com.alnemex.android.db.ContactRequestRepository,
    private val row: CombinedChatListRow,
    private val conversationRepository: com.alnemex.android.db.ConversationRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
                val peer = (row as CombinedChatListRow.Direct).row.conversation.peerAddress
                // This runs before the delete, so if it throws, the conversation is left in place.
                contactRequestRepository.resetPeerForFreshSetup(peer)
                conversationRepository.deleteDirectChat((row as CombinedChatListRow.Direct).row.conversation.id, (row as CombinedChatListRow.Direct).row.conversation.peerAddress)
    }
}
