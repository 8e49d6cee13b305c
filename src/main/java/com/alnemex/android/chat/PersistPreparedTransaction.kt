/*
 * Hands a prepared transaction to the outbox repository's contact-invite chain write and returns
 * that call's Boolean.
 */
package com.alnemex.android.chat

internal suspend fun ChatOutboxBroadcastUseCase.persistPreparedTransaction(
    preparedTransaction: PreparedContextualOutboxTransaction,
): Boolean {
    return outboxRepository.persistContactInviteChainPreparedIfBound(preparedTransaction)
}
