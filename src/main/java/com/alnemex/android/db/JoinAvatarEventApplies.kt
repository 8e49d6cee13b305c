/*
 * Applies a member-update event's avatar to its group conversation when it is newer, marks the
 * event seen, and reports whether the stored avatar is now at least as new. Events that are not
 * member avatar updates, and unknown groups, return false without writes.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.ParsedAlneMexGroupEvent
import java.util.Locale

internal suspend fun GroupRepository.materializeJoinAvatarEventBody(
    event: ParsedAlneMexGroupEvent,
    fallbackCreatedAtMillis: Long,
    txId: String,
): Boolean {
    if (!event.isMemberUpdate || !event.hasAvatarUpdate) return false
    val current = database.groupConversationDao().get(event.groupId) ?: return false
    val eventCreatedAt = event.createdAtMillis ?: fallbackCreatedAtMillis
    // Avatar time falls back to event time, then to the caller's fallback.
    val profileUpdatedAt = event.avatarUpdatedAtMillis ?: eventCreatedAt
    val eventId = event.avatarRevisionIdForOrdering()
    val currentAt = current.avatarUpdatedAtMillis ?: 0L
    // A newer avatar wins; on equal timestamps the higher revision id wins.
    val shouldApply =
        profileUpdatedAt > currentAt ||
            (profileUpdatedAt == currentAt && eventId > (current.avatarEventId ?: "").lowercase(Locale.US))
    if (shouldApply) {
        database.groupConversationDao().upsert(
            current.copy(
                avatarEmoji = event.avatarEmoji,
                avatarImageBase64 = event.avatarImageBase64,
                avatarUpdatedAtMillis = profileUpdatedAt,
                avatarEventId = eventId.takeIf(String::isNotEmpty),
            ),
        )
    }
    // Recorded even when the avatar is not applied; a blank txId is stored as null.
    database.groupSeenEventDao().upsert(
        GroupSeenEventEntity(
            groupId = event.groupId,
            eventId = event.eventId,
            txId = txId.trim().takeIf(String::isNotEmpty),
            seenAtMillis = fallbackCreatedAtMillis,
        ),
    )
    // Checks the persisted rows, so a stored avatar newer than the event still yields true.
    val persisted = database.groupConversationDao().get(event.groupId) ?: return false
    database.groupSeenEventDao().get(event.groupId, event.eventId) ?: return false
    return (persisted.avatarUpdatedAtMillis ?: 0L) >= profileUpdatedAt
}
