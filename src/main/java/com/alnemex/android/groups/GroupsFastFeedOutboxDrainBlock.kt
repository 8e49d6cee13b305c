/*
 * Finishes one server-accepted outbox row: marks it remotely accepted, then records the append and
 * deletes the row in one Room transaction.
 */
package com.alnemex.android.groups

import androidx.room.withTransaction

import com.alnemex.android.db.GroupFastFeedOutboxEntity

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class GroupsFastFeedOutboxDrainBlock(
    private val outbox: GroupsFastFeedOutbox,
    private val row: GroupFastFeedOutboxEntity,
    private val append: GroupsFastFeedAppendResult,
    private val event: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs before and outside the transaction, so a rollback there does not undo it.
        outbox.markRemoteAccepted(row.id)
        outbox.database.withTransaction(GroupsFastFeedOutboxDrainTransaction(outbox, row, append, event))
    }
}
