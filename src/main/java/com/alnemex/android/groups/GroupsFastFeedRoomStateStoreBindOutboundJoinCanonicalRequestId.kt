/*
 * Binds a server-assigned canonical id to a pending outbound join request, then clears sibling
 * outbound attempts for the same requester wallet and verifies the stored row still carries both
 * ids.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase
import org.json.JSONObject

internal suspend fun bindOutboundJoinCanonicalRequestId(
    database: AlneMexDatabase,
    groupId: String,
    submittedRequestId: String,
    store: GroupsFastFeedRoomStateStore,
    canonicalRequestId: String,
    nowMillis: Long
): Boolean {
    val dao = database.groupFastFeedJoinRequestDao()
    val current = dao.get(groupId, submittedRequestId) ?: return false
    val currentEvent = runCatching { JSONObject(current.joinRequestEventJson) }.getOrNull()
        ?: return false
    // Only a row still in outbound_pending whose stored event carries the submitted request_id,
    // and which is unbound or already bound to this same id, may be bound; anything else returns
    // false.
    if (
        current.state != "outbound_pending" ||
        currentEvent.optString("request_id") != submittedRequestId ||
        current.canonicalRequestId != null && current.canonicalRequestId != canonicalRequestId
    ) {
        return false
    }
    // The update skips a row already bound to this id, so a rebind counts as the one bound row.
    val updated = if (current.canonicalRequestId == canonicalRequestId) 1 else dao.bindCanonicalRequestId(
        groupId,
        submittedRequestId,
        canonicalRequestId,
        nowMillis
    )
    if (updated != 1) return false
    // Runs only once the bind has succeeded, so a rejected bind leaves sibling rows in place.
    dao.deleteSiblingOutboundAttempts(
        groupId,
        submittedRequestId,
        current.requesterWallet
    )
    val readback = dao.get(groupId, submittedRequestId)
    // Any mismatch after the write returns false rather than throwing.
    if (readback?.canonicalRequestId != canonicalRequestId) return false
    val readbackEvent = runCatching { JSONObject(readback.joinRequestEventJson) }.getOrNull()
        ?: return false
    return readbackEvent.optString("request_id") == submittedRequestId
}
