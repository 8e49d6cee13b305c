/*
 * Dispatches a control payload for its conversation.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity

/**
 * Without a stored row, an entity built from the payload's id and peer with the current time
 * stands in; no appContext means no preferences store.
 */
internal suspend fun ContextualChatSyncer.followUpConversationControl(control: ConversationControlPayload) { dispatchConversationControlPayload(control, database.conversationDao().get(control.conversationId) ?: ConversationEntity(control.conversationId, control.peerAddress, null, System.currentTimeMillis(), null), walletRepository, database, appContext?.let { ContactChatPreferencesStore(it.applicationContext) }, "AlneMexContextualSync") }
