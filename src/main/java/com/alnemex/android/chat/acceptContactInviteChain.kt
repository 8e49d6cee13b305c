/*
 * Thin wrapper returning whether the repository accepted this message's contact-invite chain under
 * the given tx id.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal suspend fun ChatOutboxBroadcastUseCase.acceptContactInviteChain(
    message: OutboxMessageEntity,
    existingTxId: String
): Boolean = outboxRepository.markContactInviteChainAcceptedIfBound(message.id, existingTxId)
