/*
 * Acknowledges a group's fast-feed cursor through an update that applies only when the stored
 * sequence numbers match the expected snapshot, then re-reads the row to confirm pendingAck is
 * cleared and both timestamps equal nowMillis.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase

internal suspend fun markFeedCursorAcked(
    database: AlneMexDatabase,
    expected: GroupsFastFeedCursor,
    nowMillis: Long,
): Boolean {
    val dao = database.groupFastFeedCursorDao()
    // The same timestamp is stored as the ACK attempt time and the update time.
    val rows = dao.markAckedIfMatches(
        expected.groupId,
        expected.lastReceivedSeq,
        expected.lastDecryptedSeq,
        nowMillis,
        nowMillis,
    )
    // No matching row yields false rather than an error, while more than one updated row or a
    // mismatched readback throws IllegalStateException.
    if (rows == 0) return false
    check(rows == 1) { "Group Fast cursor ACK updated multiple rows." }
    val readBack = database.groupFastFeedCursorDao().get(expected.groupId)?.toFeedCursor()
    check(readBack != null && !readBack.pendingAck &&
        readBack.lastReceivedSeq == expected.lastReceivedSeq &&
        readBack.lastDecryptedSeq == expected.lastDecryptedSeq &&
        readBack.lastAckAttemptAtMillis == nowMillis &&
        readBack.updatedAtMillis == nowMillis
    ) { "Group Fast cursor ACK readback failed." }
    return true
}
