/*
 * Holds the ids, addresses and creation time that route one direct-chat outbox entry.
 */
package com.alnemex.android.chat

data class DirectChatIdentityOutboxRoute(
    val version: Int,
    val outboxId: Long,
    val conversationId: String,
    val localPeerAddress: String,
    val wireRecipientAddress: String,
    val expectedSenderAddress: String,
    val createdAtMillis: Long
)
