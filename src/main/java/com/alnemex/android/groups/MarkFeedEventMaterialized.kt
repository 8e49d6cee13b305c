/*
 * Stores a feed event, then moves the group's cursor forward to cover that event's server sequence
 * and marks it pending ACK. Both writes are read back, so the function either returns true or
 * throws.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase

internal suspend fun markFeedEventMaterialized(
    database: AlneMexDatabase,
    event: GroupsFastFeedStoredEvent,
    updatedAtMillis: Long,
): Boolean {
    database.groupFastFeedEventDao().upsert(event.toEntity(updatedAtMillis))
    val existing = database.groupFastFeedCursorDao().get(event.groupId)?.toFeedCursor()
    // lastReceivedSeq never moves backward and lastDecryptedSeq never exceeds it: a stored cursor
    // at 5 received and 3 decrypted, given event 4, becomes 5 and 4, and a missing cursor counts
    // as 0 and 0.
    val highestReceived = maxOf(
        existing?.lastReceivedSeq ?: 0L,
        existing?.lastDecryptedSeq ?: 0L,
        event.serverSeq,
    )
    val cursor = GroupsFastFeedCursor(
        groupId = event.groupId,
        lastReceivedSeq = highestReceived,
        lastDecryptedSeq = minOf(maxOf(existing?.lastDecryptedSeq ?: 0L, event.serverSeq), highestReceived),
        pendingAck = true,
        ackFailureCount = existing?.ackFailureCount ?: 0,
        lastAckAttemptAtMillis = existing?.lastAckAttemptAtMillis,
        updatedAtMillis = updatedAtMillis,
    )
    database.groupFastFeedCursorDao().upsert(cursor.toEntity())
    check(database.groupFastFeedEventDao().get(event.groupId, event.eventId)?.toStoredEvent() == event) {
        "Group Fast event materialization readback failed."
    }
    val cursorReadBack = database.groupFastFeedCursorDao().get(cursor.groupId)?.toFeedCursor()
    check(cursorReadBack == cursor) { "Group Fast cursor materialization readback failed." }
    return true
}
