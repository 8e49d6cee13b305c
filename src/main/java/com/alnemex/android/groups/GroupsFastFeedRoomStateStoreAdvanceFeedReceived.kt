/*
 * Raises a group's stored receive watermark without ever lowering it, flags an ACK as pending when
 * it moves forward, and confirms the write by reading the row back.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase

internal suspend fun advanceFeedReceived(
    database: AlneMexDatabase,
    groupId: String,
    lastReceivedSeq: Long,
    nowMillis: Long
): Boolean {
    val current = database.groupFastFeedCursorDao().get(groupId)?.toFeedCursor()
    val currentReceived = current?.lastReceivedSeq ?: 0L
    val currentDecrypted = current?.lastDecryptedSeq ?: 0L
    // Takes the highest of the three, e.g. received 5, decrypted 7, incoming 3 gives 7, so
    // received never trails decrypted.
    val nextReceived = maxOf(currentReceived, currentDecrypted, lastReceivedSeq)
    // An existing row whose watermark would not move is left untouched and still counts as
    // success.
    if (current != null && nextReceived == currentReceived) return true

    val next = GroupsFastFeedCursor(
        groupId = groupId,
        lastReceivedSeq = nextReceived,
        lastDecryptedSeq = minOf(currentDecrypted, nextReceived),
        pendingAck = (current?.pendingAck ?: false) || nextReceived > currentReceived,
        ackFailureCount = current?.ackFailureCount ?: 0,
        lastAckAttemptAtMillis = current?.lastAckAttemptAtMillis,
        updatedAtMillis = nowMillis
    )
    database.groupFastFeedCursorDao().upsert(next.toEntity())
    if (database.groupFastFeedCursorDao().get(groupId)?.toFeedCursor() != next) {
        throw IllegalStateException("Group Fast receive cursor readback failed.")
    }
    return true
}
