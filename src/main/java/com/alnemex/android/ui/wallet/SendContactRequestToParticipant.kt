/*
 * Builds a conversation for the participant's address, writes it on IO, enqueues a contact request
 * for it and broadcasts any outbox messages the enqueue returns, in that order.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupParticipantEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendContactRequestToParticipant(participantAddress: String, participant: GroupParticipantEntity, contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase, conversationRepository: ConversationRepository, contentChatSendUseCase: ChatSendUseCase, ownerGroupId: String, groupChatStatusByGroupId: MutableState<Map<String, String>>) {
    // The alias falls back to the raw address when aliasHint is null, and lastMessageAtMillis
    // starts as null.
    val conversation = ConversationEntity(
        id = conversationIdForAddress(participantAddress),
        peerAddress = participantAddress,
        alias = participant.aliasHint ?: participantAddress,
        createdAtMillis = System.currentTimeMillis(),
        lastMessageAtMillis = null,
    )
    withContext(Dispatchers.IO) { persistConversation(conversationRepository, conversation) }
    val action = enqueueContact(contentChatSendUseCase, conversation)
    // With no outbox messages nothing is broadcast and the group status is left untouched.
    if (action.outboxMessages.isNotEmpty()) {
        // Each status text from the broadcast is written to the owner group's entry as it arrives.
        contentOutboxBroadcastUseCase.broadcast(action.outboxMessages, action.wallet, emptyMap(), onStatus = { setGroupChatStatus(groupChatStatusByGroupId, ownerGroupId, it) })
    }
}
