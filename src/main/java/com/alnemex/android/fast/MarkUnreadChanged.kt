/*
 * Marks a message read at readAtMillis and returns the DAO's row count; only fastMessageId is
 * used.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity

suspend fun FastMessageRepository.markUnreadChanged(message: FastMessageEntity, readAtMillis: Long): Int =
        database.fastMessageDao().markRead(message.fastMessageId, readAtMillis)
