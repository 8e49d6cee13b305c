package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository

/**
 * Every conversation saved here is marked approved, whatever the entity carries; other fields pass
 * through unchanged.
 */
internal suspend fun persistConversation(repository: ConversationRepository, conversation: ConversationEntity) {
    repository.upsertConversation(
        conversationId = conversation.id,
        peerAddress = conversation.peerAddress,
        alias = conversation.alias,
        createdAtMillis = conversation.createdAtMillis,
        lastMessageAtMillis = conversation.lastMessageAtMillis,
        isApproved = true,
    )
}
