/*
 * Sets a message to Pending and returns the DAO's updated-row count.
 */
package com.alnemex.android.fast

suspend fun FastMessageRepository.markPendingChanged(fastMessageId: String): Int =
        database.fastMessageDao().updateStatus(fastMessageId, FastMessageStatus.Pending.wireValue)
