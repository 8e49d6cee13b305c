/*
 * Records a failed ACK attempt on a group's feed cursor by bumping its failure count and attempt
 * time, but only while the stored cursor matches the caller's snapshot.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase

internal suspend fun markFeedCursorAckFailed(
    database: AlneMexDatabase,
    expected: GroupsFastFeedCursor,
    nowMillis: Long
): Boolean {
    val current = database.groupFastFeedCursorDao().get(expected.groupId)?.toFeedCursor() ?: return false
    // Returns false if the ACK is no longer pending or either sequence moved since the snapshot,
    // so a stale failure is not counted against newer progress.
    if (
        !current.pendingAck ||
        current.lastReceivedSeq != expected.lastReceivedSeq ||
        current.lastDecryptedSeq != expected.lastDecryptedSeq
    ) return false
    val updated = current.copy(
        ackFailureCount = current.ackFailureCount + 1,
        lastAckAttemptAtMillis = nowMillis,
        updatedAtMillis = nowMillis
    )
    database.groupFastFeedCursorDao().upsert(updated.toEntity())
    if (database.groupFastFeedCursorDao().get(expected.groupId)?.toFeedCursor() != updated) {
        throw IllegalStateException("Group Fast cursor ACK failure readback failed.")
    }
    return true
}
