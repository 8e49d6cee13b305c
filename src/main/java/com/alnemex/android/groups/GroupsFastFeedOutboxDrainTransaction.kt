/*
 * Builds a local state repository over the same database, records the event with its server
 * sequence, and links the stored outbound message and seen-event records to that event.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupFastFeedOutboxEntity
import com.alnemex.android.db.SyncStateRepository

import org.json.JSONObject

// Records the accepted append locally and removes the outbox row; run inside a Room transaction.
internal class GroupsFastFeedOutboxDrainTransaction(
    private val outbox: GroupsFastFeedOutbox,
    private val row: GroupFastFeedOutboxEntity,
    private val append: GroupsFastFeedAppendResult,
    private val event: JSONObject
) : suspend () -> Unit {
    override suspend fun invoke() {
        val stateRepository = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(
            SyncStateRepository(outbox.database),
            outbox.database
        ))
        stateRepository.markLocalAppendAccepted(row.groupId, row.eventId, append.serverSeq, event)
        // The event id serves as the transaction id for both the message link and the seen-event
        // link.
        outbox.database.groupMessageDao().attachOutboundGroupTxId(row.groupId, row.eventId, row.eventId)
        outbox.database.groupSeenEventDao().attachTxId(row.groupId, row.eventId, row.eventId)
        val deleted = outbox.dao.delete(row.id)
        // Any count other than one throws, and the exception makes Room roll back every write
        // above.
        if (deleted != 1) error("group_outbox_terminal_delete")
    }
}
