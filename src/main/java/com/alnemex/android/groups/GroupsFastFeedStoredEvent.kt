/*
 * Holds one event as stored, with its raw JSON; the decryption time may be null.
 */
package com.alnemex.android.groups

data class GroupsFastFeedStoredEvent(
    val groupId: String,
    val eventId: String,
    val serverSeq: Long,
    val rawJson: String,
    val receivedAtMillis: Long,
    val decryptedAtMillis: Long?,
)
