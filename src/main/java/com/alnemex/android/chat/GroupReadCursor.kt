/*
 * Records how far a group has been read, as a timestamp plus an optional message id within that
 * timestamp. includes tests a message against the cursor, and advancedTo moves it only forward.
 */
package com.alnemex.android.chat

import kotlin.ranges.coerceAtLeast

data class GroupReadCursor(
    val createdAtMillis: Long = 0L,
    val messageId: Long? = null,
) {
    fun includes(messageCreatedAtMillis: Long, localMessageId: Long): Boolean {
        // With a cursor at (1000, 5), a message at 999 is included, and at 1000 id 5 is included
        // but id 6 is not; a null id includes every message at 1000.
        return messageCreatedAtMillis < createdAtMillis ||
            (
                messageCreatedAtMillis == createdAtMillis &&
                    (messageId == null || localMessageId <= messageId)
                )
    }

    fun advancedTo(messageCreatedAtMillis: Long, localMessageId: Long): GroupReadCursor {
        // A negative timestamp is clamped to 0, and a non-positive id becomes null, which covers
        // the whole timestamp.
        val candidate = GroupReadCursor(
            createdAtMillis = messageCreatedAtMillis.coerceAtLeast(0L),
            messageId = localMessageId.takeIf { it > 0L },
        )
        // An equal or older candidate keeps this, so the cursor never moves back.
        return if (candidate.isAfter(this)) candidate else this
    }

    private fun isAfter(other: GroupReadCursor): Boolean {
        if (createdAtMillis != other.createdAtMillis) return createdAtMillis > other.createdAtMillis
        // A missing message id covers every message at that timestamp.
        return (messageId ?: Long.MAX_VALUE) > (other.messageId ?: Long.MAX_VALUE)
    }
}
