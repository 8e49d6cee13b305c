/*
 * Persists a prepared transaction inside sendAuthority.mutate, labelled "outbox_prepared_write",
 * and returns the Boolean that mutate yields.
 */
package com.alnemex.android.chat

internal suspend fun ChatOutboxBroadcastUseCase.mutatePreparedTransaction(
    sendAuthority: ProcessOwnedSendAuthority,
    preparedTransaction: PreparedContextualOutboxTransaction,
): Boolean = sendAuthority.mutate("outbox_prepared_write") {
    persistPreparedTransaction(preparedTransaction)
}
