package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.EnqueuedContactRequestAction
import com.alnemex.android.db.ConversationEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enqueues on the IO dispatcher with no requester display name; the result carries the outbox
 * messages to broadcast.
 */
internal suspend fun enqueueContact(chatSendUseCase: ChatSendUseCase, entity: ConversationEntity): EnqueuedContactRequestAction = withContext(Dispatchers.IO) { 
    chatSendUseCase.enqueueContactRequest(entity, requesterDisplayName = null)
}
