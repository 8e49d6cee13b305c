/*
 * Signed acknowledgement from one device of a group's last received and decrypted sequence
 * numbers.
 */
package com.alnemex.android.groups

data class GroupsFastFeedAckRequest(
    val wallet: String,
    val deviceId: String,
    val groupId: String,
    val lastReceivedSeq: Long,
    val lastDecryptedSeq: Long,
    val signature: String,
)
