/*
 * Hands one group event to the fast-feed outbox, keyed by group id and event id and stamped with
 * the caller's creation time.
 */
package com.alnemex.android.chat

import com.alnemex.android.groups.GroupsFastFeedOutbox
import com.alnemex.android.protocol.AlneMexGroupsV2Event

internal suspend fun enqueueFastFeedEntry(
    outbox: GroupsFastFeedOutbox,
    groupId: String,
    eventId: String,
    clientLastKnownSeq: Long?,
    event: AlneMexGroupsV2Event,
    createdAtMillis: Long
) {
    // event.json goes in as is; a null clientLastKnownSeq passes through.
    outbox.enqueue(
        groupId = groupId,
        eventId = eventId,
        clientLastKnownSeq = clientLastKnownSeq,
        event = event.json,
        createdAtMillis = createdAtMillis
    )
}
