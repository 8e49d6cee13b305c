/*
 * Returns whether the stored join request for this group and request ID is a compatible retry of
 * the given one. When no request is stored yet, it first inserts the given one with insertIgnore.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.AlneMexDatabase

internal suspend fun upsertOutboundJoinRequest(
    database: AlneMexDatabase,
    request: GroupFastFeedJoinRequestEntity,
): Boolean {
    val dao = database.groupFastFeedJoinRequestDao()
    dao.get(request.groupId, request.requestId)?.let { existing ->
        return existing.isCompatibleOutboundJoinRetry(request)
    }

    dao.insertIgnore(request)
    return dao.get(request.groupId, request.requestId)?.isCompatibleOutboundJoinRetry(request) == true
}
