/*
 * Writes a conversation through the repository's upsert call, naming each of its five fields; it
 * switches to no dispatcher itself, so the caller picks the thread.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository

/**
 * The entity's fields pass through unchanged.
 */
internal suspend fun persistConversation(repository: ConversationRepository, conversation: ConversationEntity) {
    // lastMessageAtMillis may be null here, as it is for a freshly created conversation.
    repository.upsertConversation(
        id = conversation.id,
        peerAddress = conversation.peerAddress,
        alias = conversation.alias,
        createdAtMillis = conversation.createdAtMillis,
        lastMessageAtMillis = conversation.lastMessageAtMillis,
    )
}
