/*
 * Per-group fast-feed position: received and decrypted sequence numbers plus acknowledgement retry
 * state.
 */
package com.alnemex.android.groups

data class GroupsFastFeedCursor(
    val groupId: String,
    val lastReceivedSeq: Long,
    val lastDecryptedSeq: Long,
    val pendingAck: Boolean,
    val ackFailureCount: Int,
    val lastAckAttemptAtMillis: Long?,
    val updatedAtMillis: Long
)
