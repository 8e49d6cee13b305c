/*
 * Keeps per-group fast-feed cursors, feed events and outbound join requests as JSON snapshots.
 * Every default method here is built on three primitives: get, listByKind and upsert. Cursor
 * methods move the received and decrypted sequence numbers forward and manage a pendingAck flag.
 * That flag is set when events arrive or are materialized and cleared by a compare-and-set ack.
 * Most writes read the snapshot back and report whether the stored value equals what was written,
 * so a false result means the write did not take.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.StateSnapshotEntity
import org.json.JSONObject

interface GroupsFastFeedStateStore {
  suspend fun get(key: String): StateSnapshotEntity?

  suspend fun listByKind(kind: String): List<StateSnapshotEntity>

  suspend fun upsert(key: String, kind: String, json: String, updatedAtMillis: Long)

  /**
   * The default finds nothing; only an implementation that overrides this reports events.
   */
  suspend fun missingMessageProjectionFeedEvents(
    groupIds: List<String>,
    limit: Int = 64,
  ): List<GroupsFastFeedStoredEvent> = emptyList()

  suspend fun feedCursor(groupId: String): GroupsFastFeedCursor? =
    get(GroupsFastFeedLocalRepository.cursorKey(groupId))
      ?.json
      ?.toCursorOrNull()

  /**
   * Cursor snapshots that fail to parse are dropped silently, and sorting by groupId gives callers
   * a stable ack order.
   */
  suspend fun pendingFeedAcks(): List<GroupsFastFeedCursor> =
    listByKind("groups_fast_feed_cursor_v1")
      .mapNotNull { it.json.toCursorOrNull() }
      .filter { it.pendingAck }
      .sortedBy { it.groupId }

  suspend fun advanceFeedReceived(
    groupId: String,
    lastReceivedSeq: Long,
    nowMillis: Long,
  ): Boolean {
    val current = feedCursor(groupId)
    // The received sequence never moves backward or below the decrypted one: a request for 5 with
    // a stored received 7 and decrypted 8 yields 8.
    val clampedReceived = listOf(
      lastReceivedSeq,
      current?.lastReceivedSeq ?: 0L,
      current?.lastDecryptedSeq ?: 0L,
    ).max()
    // An unchanged value skips the write. A missing cursor compares null against the value, so it
    // is always written, even at 0.
    if (current?.lastReceivedSeq == clampedReceived) return true
    val next = GroupsFastFeedCursor(
      groupId = groupId,
      lastReceivedSeq = clampedReceived,
      lastDecryptedSeq = (current?.lastDecryptedSeq ?: 0L).coerceAtMost(clampedReceived),
      pendingAck = current?.pendingAck == true || clampedReceived > (current?.lastReceivedSeq ?: 0L),
      ackFailureCount = current?.ackFailureCount ?: 0,
      lastAckAttemptAtMillis = current?.lastAckAttemptAtMillis,
      updatedAtMillis = nowMillis,
    )
    return upsertFeedCursor(next)
  }

  suspend fun initializeFeedCursorIfMissing(cursor: GroupsFastFeedCursor): Boolean {
    if (feedCursor(cursor.groupId) != null) return false
    return upsertFeedCursor(cursor)
  }

  suspend fun upsertFeedCursor(cursor: GroupsFastFeedCursor): Boolean {
    upsert(
      key = GroupsFastFeedLocalRepository.cursorKey(cursor.groupId),
      kind = "groups_fast_feed_cursor_v1",
      json = cursor.toJson().toString(),
      updatedAtMillis = cursor.updatedAtMillis,
    )
    // The read-back equality makes this false whenever the stored JSON does not round-trip to an
    // identical cursor.
    return feedCursor(cursor.groupId) == cursor
  }

  suspend fun markFeedCursorAcked(
    expected: GroupsFastFeedCursor,
    nowMillis: Long,
  ): Boolean {
    // This is a compare-and-set: if more events were received or decrypted after the caller took
    // `expected`, the ack is refused and the cursor stays pending.
    val current = feedCursor(expected.groupId) ?: return false
    if (
      current.lastReceivedSeq != expected.lastReceivedSeq ||
      current.lastDecryptedSeq != expected.lastDecryptedSeq ||
      !current.pendingAck
    ) {
      return false
    }
    return upsertFeedCursor(
      current.copy(
        pendingAck = false,
        lastAckAttemptAtMillis = nowMillis,
        updatedAtMillis = nowMillis,
      ),
    )
  }

  suspend fun markFeedCursorAckFailed(
    expected: GroupsFastFeedCursor,
    nowMillis: Long,
  ): Boolean {
    val current = feedCursor(expected.groupId) ?: return false
    if (
      current.lastReceivedSeq != expected.lastReceivedSeq ||
      current.lastDecryptedSeq != expected.lastDecryptedSeq ||
      !current.pendingAck
    ) {
      return false
    }
    // The count goes up but pendingAck is left true, so the cursor still appears in
    // pendingFeedAcks for a retry.
    return upsertFeedCursor(
      current.copy(
        ackFailureCount = current.ackFailureCount + 1,
        lastAckAttemptAtMillis = nowMillis,
        updatedAtMillis = nowMillis,
      ),
    )
  }

  suspend fun feedEvent(
    groupId: String,
    eventId: String,
  ): GroupsFastFeedStoredEvent? =
    get(GroupsFastFeedLocalRepository.eventKey(groupId, eventId))
      ?.json
      ?.toStoredEventOrNull()

  suspend fun upsertFeedEvent(
    event: GroupsFastFeedStoredEvent,
    updatedAtMillis: Long,
  ): Boolean {
    upsert(
      key = GroupsFastFeedLocalRepository.eventKey(event.groupId, event.eventId),
      kind = "groups_fast_feed_event_v1",
      json = event.toJson().toString(),
      updatedAtMillis = updatedAtMillis,
    )
    // As with cursors, success means the stored event parses back equal to the one given.
    return feedEvent(event.groupId, event.eventId) == event
  }

  suspend fun markFeedEventMaterialized(
    event: GroupsFastFeedStoredEvent,
    updatedAtMillis: Long,
  ): Boolean {
    // The event is persisted first, and the cursor is touched only if that write was confirmed.
    if (!upsertFeedEvent(event, updatedAtMillis)) return false
    val cursor = feedCursor(event.groupId)
    // Example: a cursor at received 10 and decrypted 4, plus an event with seq 12, becomes
    // received 12 and decrypted 12. pendingAck is always forced true.
    val received = listOf(
      cursor?.lastReceivedSeq ?: 0L,
      cursor?.lastDecryptedSeq ?: 0L,
      event.serverSeq,
    ).max()
    return upsertFeedCursor(
      GroupsFastFeedCursor(
        groupId = event.groupId,
        lastReceivedSeq = received,
        lastDecryptedSeq = listOf(cursor?.lastDecryptedSeq ?: 0L, event.serverSeq).max().coerceAtMost(received),
        pendingAck = true,
        ackFailureCount = cursor?.ackFailureCount ?: 0,
        lastAckAttemptAtMillis = cursor?.lastAckAttemptAtMillis,
        updatedAtMillis = updatedAtMillis,
      ),
    )
  }

  suspend fun hasUndecryptedFeedEvent(
    groupId: String,
    upToSeq: Long,
  ): Boolean {
    val normalizedGroupId = groupId.normalizedGroupId()
    // A blank group or a non-positive bound returns false without scanning.
    if (normalizedGroupId.isEmpty() || upToSeq <= 0L) return false
    // Each call parses every stored event snapshot of every group.
    return listByKind("groups_fast_feed_event_v1")
      .mapNotNull { it.json.toStoredEventOrNull() }
      .any {
        it.groupId == normalizedGroupId &&
          it.serverSeq <= upToSeq &&
          it.decryptedAtMillis == null
      }
  }

  suspend fun pendingFeedEvents(
    groupIds: List<String>? = null,
    limit: Int = 200,
  ): List<GroupsFastFeedStoredEvent> {
    // Null means every group. A list that normalizes to nothing gives an empty set, which admits
    // no group.
    val allowedGroupIds = groupIds?.normalizedDistinctGroupIds()?.toSet()
    return listByKind("groups_fast_feed_event_v1")
      .mapNotNull { it.json.toStoredEventOrNull() }
      .filter { it.decryptedAtMillis == null }
      .filter { allowedGroupIds == null || it.groupId in allowedGroupIds }
      .sortedWith(compareBy({ it.groupId }, { it.serverSeq }))
      .take(limit.coerceAtLeast(0))
  }

  suspend fun pendingFeedGroupIds(limit: Int = 200): List<String> =
    pendingFeedEvents(groupIds = null, limit = limit).map { it.groupId }.distinct()

  suspend fun outboundJoinRequest(
    groupId: String,
    requestId: String,
  ): GroupFastFeedJoinRequestEntity? =
    get("groups_fast_feed:outbound_join:$groupId:$requestId")
      ?.let(StateSnapshotEntity::toOutboundJoinRequestOrNull)

  suspend fun outboundJoinRequestsBySubmittedRequestId(
    requestId: String,
  ): List<GroupFastFeedJoinRequestEntity> =
    listByKind("groups_fast_feed_outbound_join_request_v1")
      .mapNotNull(StateSnapshotEntity::toOutboundJoinRequestOrNull)
      .filter { it.requestId == requestId && it.state == "outbound_pending" }
      .sortedBy { it.groupId }

  suspend fun bindOutboundJoinCanonicalRequestId(
    groupId: String,
    submittedRequestId: String,
    canonicalRequestId: String,
    nowMillis: Long,
  ): Boolean {
    val key = "groups_fast_feed:outbound_join:$groupId:$submittedRequestId"
    val current = get(key) ?: return false
    val root = runCatching { JSONObject(current.json) }.getOrNull() ?: return false
    // optString returns an empty string for a missing key, so absent and blank values both count
    // as unbound.
    val existingCanonicalRequestId = root.optString("canonical_request_id").trim().ifEmpty { null }
    // Rebinding to the same canonical id succeeds, but replacing a different one is refused.
    if (existingCanonicalRequestId != null && existingCanonicalRequestId != canonicalRequestId) {
      return false
    }
    // A missing or malformed embedded event makes getString or the parser throw; runCatching turns
    // that into false.
    val event = runCatching { JSONObject(root.getString("join_request_event_json")) }.getOrNull()
      ?: return false
    if (
      root.optString("state") != "outbound_pending" ||
      event.optString("request_id") != submittedRequestId
    ) return false

    root
      .put("canonical_request_id", canonicalRequestId)
      .put("updated_at_millis", maxOf(root.optLong("updated_at_millis"), nowMillis))
    upsert(
      key = key,
      kind = "groups_fast_feed_outbound_join_request_v1",
      json = root.toString(),
      updatedAtMillis = nowMillis,
    )
    val updated = get(key) ?: return false
    val updatedRoot = runCatching { JSONObject(updated.json) }.getOrNull() ?: return false
    return updatedRoot.optString("canonical_request_id") == canonicalRequestId
  }

  suspend fun clearOutboundJoinRequest(
    groupId: String,
    requestId: String,
    nowMillis: Long,
  ): Boolean {
    val key = "groups_fast_feed:outbound_join:$groupId:$requestId"
    val payload = JSONObject()
      .put("group_id", groupId)
      .put("request_id", requestId)
      .put("state", "terminal")
      .toString()
    // The key is overwritten with a terminal record of a different kind, so listByKind for the
    // pending kind no longer returns it. The method reports true without reading back.
    upsert(key, "groups_fast_feed_outbound_join_request_terminal_v1", payload, nowMillis)
    return true
  }

  suspend fun upsertOutboundJoinRequest(request: GroupFastFeedJoinRequestEntity): Boolean {
    val key = "groups_fast_feed:outbound_join:${request.groupId}:${request.requestId}"
    val existing = outboundJoinRequest(request.groupId, request.requestId)
    // An existing record is never overwritten; the result depends only on whether the new request
    // counts as a compatible retry.
    if (existing != null) return existing.isCompatibleOutboundJoinRetry(request)
    val json = JSONObject()
      .put("group_id", request.groupId)
      .put("request_id", request.requestId)
    // The canonical id is written only when present, so bindOutboundJoinCanonicalRequestId later
    // sees it as unbound.
    request.canonicalRequestId?.let { json.put("canonical_request_id", it) }
    json
      .put("join_code_id", request.joinCodeId)
      .put("requester_wallet", request.requesterWallet)
      .put("requester_device_id", request.requesterDeviceId)
      .put("state", request.state)
      .put("created_at_millis", request.createdAtMillis)
      .put("updated_at_millis", request.updatedAtMillis)
      .put("join_request_event_json", request.joinRequestEventJson)
    // The snapshot's own timestamp comes from localUpdatedAtMillis, while the JSON carries
    // updatedAtMillis.
    upsert(
      key = key,
      kind = "groups_fast_feed_outbound_join_request_v1",
      json = json.toString(),
      updatedAtMillis = request.localUpdatedAtMillis,
    )
    // Success requires the stored record to parse back equal to the request.
    return outboundJoinRequest(request.groupId, request.requestId) == request
  }
}
