/*
 * Keeps the client's local view of fast-feed groups in a key/JSON state store: per-group receive
 * cursors, raw feed events, local group metadata records and join previews. Group metadata is read
 * with localGroupState, merged with incoming data (create results, join codes, epoch keys, joins,
 * metadata events) and written back as a whole record through upsertLocalGroupState. For sync,
 * syncGroups and syncRegistrations build requests from each cursor's lastReceivedSeq, and
 * storeSyncedGroupPage checks a returned page, upserts its events and only then advances the
 * cursor. Stored events are later marked materialized, and cursors awaiting acknowledgement are
 * marked acked or failed.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import org.json.JSONObject

/**
 * The repository holds no state of its own; every read and write goes through stateStore, mostly
 * under the keys and kinds built in the companion object.
 */
class GroupsFastFeedLocalRepository(
    private val stateStore: GroupsFastFeedStateStore
) {
    suspend fun cursor(groupId: String): GroupsFastFeedCursor? {
        val normalizedGroupId = groupId.normalizedGroupId()
        // A group id that is empty after normalization returns null without reaching the store.
        if (normalizedGroupId.isEmpty()) return null
        return stateStore.feedCursor(normalizedGroupId)
    }

    suspend fun initializeCursorAtLatestIfMissing(
        groupId: String,
        latestSeq: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val normalizedGroupId = groupId.normalizedGroupId()
        // A negative latestSeq or an empty id is rejected with false and nothing is written.
        if (normalizedGroupId.isEmpty() || latestSeq < 0L) return false
        // Seeds the cursor with latestSeq in both sequence slots and no pending acknowledgement
        // data; the store decides whether a cursor already exists, and its Boolean answer is
        // returned as is.
        return stateStore.initializeFeedCursorIfMissing(
            GroupsFastFeedCursor(
                normalizedGroupId,
                latestSeq,
                latestSeq,
                false,
                0,
                null,
                nowMillis
            )
        )
    }

    suspend fun localGroupState(groupId: String): GroupsFastFeedLocalGroupState? {
        val normalizedGroupId = groupId.normalizedGroupId()
        if (normalizedGroupId.isEmpty()) return null
        // A missing record, or JSON that toLocalGroupStateOrNull cannot parse, yields null.
        return stateStore.get(localGroupKey(normalizedGroupId))?.json?.toLocalGroupStateOrNull()
    }

    suspend fun localGroupStates(): List<GroupsFastFeedLocalGroupState> {
        // Records that fail to parse are dropped rather than failing the whole list; the result
        // puts the most recently updated group first.
        return stateStore.listByKind(localGroupKind)
            .mapNotNull { it.json.toLocalGroupStateOrNull() }
            .sortedByDescending { it.updatedAtMillis }
    }

    /**
     * The outbound join-request calls below pass their ids straight to the store, without the
     * normalization the rest of this class applies.
     */
    suspend fun storeOutboundJoinRequest(request: GroupFastFeedJoinRequestEntity): Boolean {
        return stateStore.upsertOutboundJoinRequest(request)
    }

    suspend fun outboundJoinRequest(groupId: String, requestId: String): GroupFastFeedJoinRequestEntity? {
        return stateStore.outboundJoinRequest(groupId, requestId)
    }

    suspend fun outboundJoinRequestsBySubmittedRequestId(requestId: String): List<GroupFastFeedJoinRequestEntity> {
        return stateStore.outboundJoinRequestsBySubmittedRequestId(requestId)
    }

    suspend fun bindOutboundJoinCanonicalRequestId(
        groupId: String,
        submittedRequestId: String,
        canonicalRequestId: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // Links the request id the client submitted to the id the server reports for it, so later
        // lookups can use either.
        return stateStore.bindOutboundJoinCanonicalRequestId(
            groupId = groupId,
            submittedRequestId = submittedRequestId,
            canonicalRequestId = canonicalRequestId,
            nowMillis = nowMillis
        )
    }

    suspend fun clearOutboundJoinRequest(
        groupId: String,
        requestId: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        return stateStore.clearOutboundJoinRequest(groupId, requestId, nowMillis)
    }

    suspend fun storeCreatedGroup(
        result: GroupsFastFeedCreateGroupResult,
        title: String,
        ownerWallet: String,
        nowMillis: Long = System.currentTimeMillis()
    ): GroupsFastFeedLocalGroupState {
        // A new group has no join code yet, so the join fields and the member count hint start as
        // null; the title is trimmed and the owner wallet trimmed and lowercased.
        val state = GroupsFastFeedLocalGroupState(
            groupId = result.groupId,
            title = title.trim(),
            ownerWallet = ownerWallet.trim().lowercase(),
            epochId = result.epochKey.epochId,
            membershipVersion = result.epochKey.membershipVersion,
            createdEventId = result.event.eventId,
            joinCodeId = null,
            joinCode = null,
            joinMode = null,
            shareUrl = null,
            memberCountHint = null,
            createdAtMillis = result.epochKey.createdAtMillis,
            updatedAtMillis = nowMillis
        )
        // The metadata record is written before the creation event so the group exists locally
        // even if no server sequence came back.
        upsertLocalGroupState(state)
        // A serverSeq of zero or less means the append got no server position;
        // markLocalAppendAccepted would ignore it anyway.
        if (result.appendResult.serverSeq > 0L) {
            markLocalAppendAccepted(
                groupId = result.groupId,
                eventId = result.event.eventId,
                serverSeq = result.appendResult.serverSeq,
                event = result.event.json,
                nowMillis = nowMillis
            )
        }
        return state
    }

    suspend fun storePublishedJoinCode(
        result: GroupsFastFeedJoinCodePublishResult,
        nowMillis: Long = System.currentTimeMillis()
    ): GroupsFastFeedLocalGroupState? {
        // Publishing only updates a group already stored locally; otherwise null is returned and
        // nothing is written.
        val existing = localGroupState(result.descriptor.groupId) ?: return null
        val updated = existing.copy(
            joinCodeId = result.descriptor.joinCodeId,
            joinCode = result.joinCode,
            joinMode = result.descriptor.mode,
            shareUrl = result.shareUrl,
            updatedAtMillis = nowMillis
        )
        upsertLocalGroupState(updated)
        if (result.appendResult.serverSeq > 0L) {
            markLocalAppendAccepted(
                groupId = result.descriptor.groupId,
                eventId = result.event.eventId,
                serverSeq = result.appendResult.serverSeq,
                event = result.event.json,
                nowMillis = nowMillis
            )
        }
        return updated
    }

    suspend fun storeRevokedJoinCode(
        groupId: String,
        joinCodeId: String,
        nowMillis: Long = System.currentTimeMillis()
    ): GroupsFastFeedLocalGroupState? {
        val normalizedGroupId = groupId.normalizedGroupId()
        val existing = localGroupState(normalizedGroupId) ?: return null
        // The code is cleared only when the stored joinCodeId equals the trimmed id, so revoking
        // an older code leaves a newer one in place; a mismatch returns null.
        if (existing.joinCodeId != joinCodeId.trim()) return null
        val updated = existing.copy(
            joinCodeId = null,
            joinCode = null,
            joinMode = null,
            shareUrl = null,
            updatedAtMillis = nowMillis
        )
        upsertLocalGroupState(updated)
        return updated
    }

    suspend fun storeEpochKey(
        groupId: String,
        epochKey: AlneMexGroupsV2EpochKey,
        nowMillis: Long = System.currentTimeMillis()
    ): GroupsFastFeedLocalGroupState? {
        val normalizedGroupId = groupId.normalizedGroupId()
        val existing = localGroupState(normalizedGroupId) ?: return null
        // An unchanged epoch id and membership version returns the stored record without a write,
        // so updatedAtMillis is not bumped.
        if (existing.epochId == epochKey.epochId && existing.membershipVersion == epochKey.membershipVersion) {
            return existing
        }
        val updated = existing.copy(
            epochId = epochKey.epochId,
            membershipVersion = epochKey.membershipVersion,
            updatedAtMillis = nowMillis
        )
        upsertLocalGroupState(updated)
        return updated
    }

    suspend fun storeJoinedGroup(
        groupId: String,
        title: String,
        ownerWallet: String,
        requestId: String,
        joinMode: AlneMexGroupsV2JoinAdmissionMode? = null,
        memberCountHint: Int? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): GroupsFastFeedLocalGroupState {
        val normalizedGroupId = groupId.normalizedGroupId()
        val existing = localGroupState(normalizedGroupId)
        // Negative member counts are discarded, the same as passing no hint.
        val joinedMemberCountHint = memberCountHint?.takeIf { it >= 0 }
        // A stored hint wins when no new hint is given or the stored state is newer.
        val resolvedMemberCountHint =
            if (existing != null && (joinedMemberCountHint == null || nowMillis < existing.updatedAtMillis)) {
                // Example: the stored record was updated at 2000 and a hint of 5 arrives with
                // nowMillis 1500, so the stored hint stays; with nowMillis 2500 the hint becomes
                // 5.
                existing.memberCountHint
            } else {
                joinedMemberCountHint
            }
        // Owner, epoch, creation event, join code and share URL come from the stored record when
        // there is one; the title is always replaced, and a given joinMode overrides the stored
        // one.
        val updated = GroupsFastFeedLocalGroupState(
            groupId = normalizedGroupId,
            title = title.trim(),
            ownerWallet = existing?.ownerWallet ?: ownerWallet.trim().lowercase(),
            epochId = existing?.epochId ?: "epoch_pending",
            membershipVersion = existing?.membershipVersion ?: 0,
            createdEventId = existing?.createdEventId ?: requestId.trim(),
            joinCodeId = existing?.joinCodeId,
            joinCode = existing?.joinCode,
            joinMode = joinMode ?: existing?.joinMode,
            shareUrl = existing?.shareUrl,
            memberCountHint = resolvedMemberCountHint,
            createdAtMillis = existing?.createdAtMillis ?: nowMillis,
            updatedAtMillis = maxOf(existing?.updatedAtMillis ?: nowMillis, nowMillis)
        )
        // If only the timestamp would change, the write is skipped and the stored record comes
        // back with its older timestamp.
        if (existing != null && existing.samePersistedGroupStateAs(updated)) {
            return existing
        }
        upsertLocalGroupState(updated)
        return updated
    }

    suspend fun storeMetadataOnlyEvent(
        event: AlneMexGroupsV2Event,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // The type is matched after trimming and lowercasing; unknown types return true so they
        // count as handled, while false means a known type lacked a required field or, for epochs,
        // a local record.
        return when (event.type.trim().lowercase()) {
            "group_create_v2" -> storeCreateMetadataEvent(
                event = event,
                nowMillis = nowMillis
            )
            "group_epoch_v2" -> storeEpochMetadataEvent(
                event = event,
                nowMillis = nowMillis
            )
            "group_join_code_v2" -> storeJoinCodeMetadataEvent(
                event = event,
                nowMillis = nowMillis
            )
            else -> true
        }
    }

    suspend fun syncRegistrations(
        groupIds: List<String>,
        notificationEnabled: (String) -> Boolean = { false }
    ): List<GroupsFastFeedRegistration> {
        // Ids are normalized and de-duplicated; a group without a cursor registers from 0, and
        // notifications are off unless the callback says otherwise.
        return groupIds.normalizedDistinctGroupIds().map { groupId ->
            GroupsFastFeedRegistration(
                groupId = groupId,
                lastSeq = cursor(groupId)?.lastReceivedSeq ?: 0L,
                notificationEnabled = notificationEnabled(groupId)
            )
        }
    }

    suspend fun syncGroups(groupIds: List<String>): List<GroupsFastFeedSyncGroupRequest> {
        // Each request resumes after the cursor's lastReceivedSeq, or from 0 when the group has no
        // cursor yet.
        return groupIds.normalizedDistinctGroupIds().map { groupId ->
            GroupsFastFeedSyncGroupRequest(
                groupId = groupId,
                afterSeq = cursor(groupId)?.lastReceivedSeq ?: 0L
            )
        }
    }

    suspend fun storeSyncedGroup(
        group: GroupsFastFeedSyncedGroup,
        receivedAtMillis: Long = System.currentTimeMillis()
    ): Int {
        // Without an expected request there is no afterSeq floor other than 0 and no nextAfterSeq
        // handling; only the count of new or changed events is returned.
        return storeSyncedGroupPage(
            group = group,
            expectedRequest = null,
            receivedAtMillis = receivedAtMillis
        ).storedEvents
    }

    internal suspend fun storeSyncedGroupPage(
        group: GroupsFastFeedSyncedGroup,
        expectedRequest: GroupsFastFeedSyncGroupRequest?,
        receivedAtMillis: Long = System.currentTimeMillis()
    ): GroupsFastFeedStorePageResult {
        val groupId = group.groupId.normalizedGroupId()
        // An invalid page, or one answering a request for another group or with a negative
        // afterSeq, is rejected before any write.
        if (groupId.isEmpty() || group.latestSeq < 0L || (expectedRequest != null && (
                expectedRequest.groupId.normalizedGroupId() != groupId || expectedRequest.afterSeq < 0L
                ))
        ) return GroupsFastFeedStorePageResult(0, fullyDurable = false, appliedReceiveSeq = null)
        // storedEvents counts only new or changed events; lastSeq holds the highest sequence
        // accepted so far.
        var storedEvents = 0
        var lastSeq: Long? = null
        // Sorting lets the loop demand strictly rising sequences whatever order the server used;
        // an event without server_seq sorts as 0 and then fails the check below.
        group.events.sortedBy { it.optLong("server_seq", 0L) }.forEach { event ->
            val responseGroupId = event.optString("group_id").normalizedGroupId()
            val eventId = event.optString("event_id").trim().takeIf { it.isNotEmpty() }
                ?: return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
            if (responseGroupId != groupId) {
                return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
            }
            val serverSeq = event.optLong("server_seq", 0L)
            // The first event is compared with the request's afterSeq (or 0), later ones with the
            // event before them.
            val previousSeq = lastSeq ?: expectedRequest?.afterSeq ?: 0L
            // Example: with afterSeq 10 and latestSeq 14, sequences 11, 12, 12 stop at the second
            // 12, and a sequence of 15 would stop because it passes latestSeq.
            if (serverSeq <= previousSeq || serverSeq > group.latestSeq) {
                return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
            }
            // The earlier copy is read so a re-received event keeps its decryptedAtMillis instead
            // of losing it.
            val existing = this.event(groupId, eventId)
            val storedEvent = GroupsFastFeedStoredEvent(
                groupId = groupId,
                eventId = eventId,
                serverSeq = serverSeq,
                rawJson = event.toString(),
                receivedAtMillis = receivedAtMillis,
                decryptedAtMillis = existing?.decryptedAtMillis
            )
            // A failed upsert ends the page at once, leaving the cursor where it was.
            if (!stateStore.upsertFeedEvent(storedEvent, receivedAtMillis)) {
                return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
            }
            // An event is counted unless it matches the stored row in everything but
            // receivedAtMillis, so refetching known events counts zero.
            if (existing?.copy(receivedAtMillis = receivedAtMillis) != storedEvent) {
                storedEvents += 1
            }
            lastSeq = serverSeq
        }
        if (lastSeq == null && group.events.isNotEmpty()) {
            return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
        }
        // nextAfterSeq is honoured only when the request carried sinceCreatedAtMillis and the
        // group is public; otherwise the field is ignored.
        group.nextAfterSeq?.let { nextAfterSeq ->
            val request = expectedRequest?.takeIf { it.sinceCreatedAtMillis != null }
                ?: return@let
            if (!GroupsFastFeedRetentionPolicy.isPublicGroup(groupId)) {
                return@let
            }
            // With more pages pending, nextAfterSeq must equal the last stored sequence; on the
            // final page it must equal the larger of afterSeq and latestSeq.
            val expectedNextAfterSeq = if (group.hasMore) {
                lastSeq ?: return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
            } else {
                // Example: afterSeq 10, latestSeq 50, hasMore false and events up to 30 require
                // nextAfterSeq 50, and the cursor then moves to 50.
                maxOf(request.afterSeq, group.latestSeq)
            }
            if (
                nextAfterSeq != expectedNextAfterSeq ||
                nextAfterSeq < request.afterSeq ||
                nextAfterSeq < (lastSeq ?: request.afterSeq)
            ) {
                return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
            }
            // Raising lastSeq to nextAfterSeq lets the cursor pass sequences that produced no
            // stored events.
            lastSeq = maxOf(lastSeq ?: 0L, nextAfterSeq)
        }
        val nextLastSeq = lastSeq
        // With nothing to advance to, the page counts as durable and the cursor is not written;
        // appliedReceiveSeq is then null or 0.
        if (nextLastSeq == null || nextLastSeq <= 0L) {
            return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = true, appliedReceiveSeq = lastSeq)
        }
        // The cursor moves only after every event in the page was upserted, so any earlier return
        // leaves it at its old position.
        val cursorUpdated = markReceived(
            groupId = groupId,
            lastReceivedSeq = nextLastSeq,
            nowMillis = receivedAtMillis
        )
        // If the store refuses to advance the cursor, the page is reported as not fully durable.
        if (!cursorUpdated) {
            return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = false, appliedReceiveSeq = null)
        }
        return GroupsFastFeedStorePageResult(storedEvents, fullyDurable = true, appliedReceiveSeq = nextLastSeq)
    }

    suspend fun event(groupId: String, eventId: String): GroupsFastFeedStoredEvent? {
        val normalizedGroupId = groupId.normalizedGroupId()
        val normalizedEventId = eventId.trim()
        // Both ids are trimmed, and either being empty returns null.
        if (normalizedGroupId.isEmpty() || normalizedEventId.isEmpty()) return null
        return stateStore.feedEvent(normalizedGroupId, normalizedEventId)
    }

    suspend fun pendingMaterializationEvents(
        groupIds: List<String>? = null,
        limit: Int = 200
    ): List<GroupsFastFeedStoredEvent> {
        // Group ids and limit go to the store unchanged; the default limit is 200.
        return stateStore.pendingFeedEvents(groupIds, limit)
    }

    suspend fun pendingMaterializationGroupIds(limit: Int = 200): List<String> {
        return stateStore.pendingFeedGroupIds(limit)
    }

    suspend fun missingMessageProjectionEvents(
        groupIds: List<String>,
        limit: Int = ProjectionRepairLimit
    ): List<GroupsFastFeedStoredEvent> {
        // The limit is clamped to the range 0 to ProjectionRepairLimit, so -1 becomes 0 and 500
        // becomes 64.
        return stateStore.missingMessageProjectionFeedEvents(
            groupIds = groupIds.normalizedDistinctGroupIds(),
            limit = limit.coerceIn(0, ProjectionRepairLimit)
        )
    }

    suspend fun hasUndecryptedEvent(groupId: String, upToSeq: Long): Boolean {
        // The group id is passed through without normalization.
        return stateStore.hasUndecryptedFeedEvent(groupId, upToSeq)
    }

    suspend fun markMaterialized(
        event: GroupsFastFeedStoredEvent,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // The same nowMillis becomes both the event's decryptedAtMillis and the row's update time.
        return stateStore.markFeedEventMaterialized(
            event = event.copy(decryptedAtMillis = nowMillis),
            updatedAtMillis = nowMillis
        )
    }

    /**
     * The event is stored with decryptedAtMillis already set, so it is recorded as materialized;
     * rawJson is a reparsed copy with server_seq added, leaving the caller's object untouched.
     */
    suspend fun markLocalAppendAccepted(
        groupId: String,
        eventId: String,
        serverSeq: Long,
        event: JSONObject,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val normalizedGroupId = groupId.normalizedGroupId()
        val normalizedEventId = eventId.trim()
        // Empty ids or a non-positive serverSeq make the call return without writing.
        if (normalizedGroupId.isEmpty() || normalizedEventId.isEmpty() || serverSeq <= 0L) return
        stateStore.upsertFeedEvent(
            GroupsFastFeedStoredEvent(
                groupId = normalizedGroupId,
                eventId = normalizedEventId,
                serverSeq = serverSeq,
                rawJson = JSONObject(event.toString()).put("server_seq", serverSeq).toString(),
                receivedAtMillis = nowMillis,
                decryptedAtMillis = nowMillis
            ),
            updatedAtMillis = nowMillis
        )
    }

    /**
     * Returns whatever cursors the store reports as awaiting an acknowledgement.
     */
    suspend fun pendingAcks(): List<GroupsFastFeedCursor> {
        return stateStore.pendingFeedAcks()
    }

    /**
     * Both ack calls take a cursor value as the expected state and return the store's Boolean on
     * whether the change was applied.
     */
    suspend fun markAcked(expected: GroupsFastFeedCursor, nowMillis: Long = System.currentTimeMillis()): Boolean {
        return stateStore.markFeedCursorAcked(expected, nowMillis)
    }

    suspend fun markAckFailed(expected: GroupsFastFeedCursor, nowMillis: Long = System.currentTimeMillis()): Boolean {
        return stateStore.markFeedCursorAckFailed(expected, nowMillis)
    }

    suspend fun storeJoinPreview(
        preview: GroupsFastFeedJoinPreview,
        joinCodeHash: String,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        // The preview key uses the trimmed, lowercased hash; an empty hash writes nothing.
        val normalizedHash = joinCodeHash.trim().lowercase()
        if (normalizedHash.isEmpty()) return
        // With org.json, putting a null value removes the key, so absent hints are left out of the
        // stored JSON instead of being written as null.
        stateStore.upsert(
            key = joinPreviewKey(normalizedHash),
            kind = joinPreviewKind,
            json = JSONObject()
                .put("group_id", preview.groupId)
                .put("join_code_id", preview.joinCodeId)
                .put("mode", preview.mode)
                .put("title_hint", preview.titleHint)
                .put("member_count_hint", preview.memberCountHint)
                .put("latest_seq", preview.latestSeq)
                .put("expires_at_millis", preview.expiresAtMillis)
                .put("revoked", preview.revoked)
                .toString(),
            updatedAtMillis = nowMillis
        )
    }

    private suspend fun markReceived(groupId: String, lastReceivedSeq: Long, nowMillis: Long): Boolean {
        return stateStore.advanceFeedReceived(groupId, lastReceivedSeq, nowMillis)
    }

    private suspend fun upsertLocalGroupState(state: GroupsFastFeedLocalGroupState) {
        // Replaces the whole record, and the row's updatedAtMillis is taken from the state itself.
        stateStore.upsert(
            key = localGroupKey(state.groupId),
            kind = localGroupKind,
            json = state.toJson().toString(),
            updatedAtMillis = state.updatedAtMillis
        )
    }

    // Compares two states while ignoring their update timestamps.
    private fun GroupsFastFeedLocalGroupState.samePersistedGroupStateAs(
        other: GroupsFastFeedLocalGroupState
    ): Boolean {
        return copy(updatedAtMillis = 0L) == other.copy(updatedAtMillis = 0L)
    }

    /**
     * Requires a descriptor, title, owner wallet, non-empty epoch id and membership version, and
     * returns false before writing if any is missing.
     */
    private suspend fun storeCreateMetadataEvent(
        event: AlneMexGroupsV2Event,
        nowMillis: Long
    ): Boolean {
        val descriptor = event.json.optJSONObject("group_descriptor") ?: return false
        // The descriptor's group_id takes priority; the event's normalized group id is used only
        // when the descriptor has none.
        val groupId = descriptor.optStringOrNull("group_id") ?: event.groupId.normalizedGroupId()
        val title = descriptor.optStringOrNull("title") ?: return false
        val ownerWallet = descriptor.optStringOrNull("created_by_wallet")
            ?: event.senderWallet
            ?: return false
        val epochId = event.epochId?.trim().takeUnless { it.isNullOrEmpty() } ?: return false
        val membershipVersion = event.membershipVersion ?: return false
        val createdAtMillis = event.createdAtMillis ?: nowMillis
        val existing = localGroupState(groupId)
        // Title, owner and epoch are replaced, while creation event, join-code fields, member
        // count hint and creation time are kept from a stored record.
        val updated = GroupsFastFeedLocalGroupState(
            groupId = groupId,
            title = title,
            ownerWallet = ownerWallet.trim().lowercase(),
            epochId = epochId,
            membershipVersion = membershipVersion.toInt(),
            createdEventId = existing?.createdEventId ?: event.eventId,
            joinCodeId = existing?.joinCodeId,
            joinCode = existing?.joinCode,
            joinMode = existing?.joinMode,
            shareUrl = existing?.shareUrl,
            memberCountHint = existing?.memberCountHint,
            createdAtMillis = existing?.createdAtMillis ?: createdAtMillis,
            updatedAtMillis = nowMillis
        )
        upsertLocalGroupState(updated)
        return true
    }

    private suspend fun storeJoinCodeMetadataEvent(
        event: AlneMexGroupsV2Event,
        nowMillis: Long
    ): Boolean {
        val descriptor = event.json.optJSONObject("join_code_descriptor") ?: return false
        val groupId = descriptor.optStringOrNull("group_id") ?: event.groupId.normalizedGroupId()
        // A missing join code id or a mode that matches no wireValue exactly returns false without
        // writing.
        val joinCodeId = descriptor.optStringOrNull("join_code_id") ?: return false
        val mode = AlneMexGroupsV2JoinAdmissionMode.values()
            .firstOrNull { it.wireValue == descriptor.optStringOrNull("mode") }
            ?: return false
        val createdBy = descriptor.optStringOrNull("created_by_wallet")
            ?: event.senderWallet
            ?: return false
        // The title falls back from the descriptor's title_hint to the stored title and then to
        // the literal Group.
        val title = descriptor.optStringOrNull("title_hint") ?: localGroupState(groupId)?.title ?: "Group"
        val existing = localGroupState(groupId)
        val joinCode = joinCodeFromMetadataDescriptor(descriptor)
        // The descriptor's web_url wins; otherwise a share URL is built from the join code, and
        // with neither the URL stays null.
        val shareUrl = descriptor.optStringOrNull("web_url") ?: joinCode?.let { "https://share.example/g/$it" }
        val updated = GroupsFastFeedLocalGroupState(
            groupId = groupId,
            title = title,
            ownerWallet = existing?.ownerWallet ?: createdBy.trim().lowercase(),
            epochId = event.epochId?.trim()?.takeIf { it.isNotEmpty() } ?: existing?.epochId ?: "epoch_pending",
            membershipVersion = event.membershipVersion?.toInt() ?: existing?.membershipVersion ?: 0,
            createdEventId = existing?.createdEventId ?: event.eventId,
            joinCodeId = joinCodeId,
            joinCode = joinCode,
            joinMode = mode,
            shareUrl = shareUrl,
            memberCountHint = existing?.memberCountHint,
            createdAtMillis = existing?.createdAtMillis
                ?: descriptor.optLongOrNull("created_at_millis")
                ?: event.createdAtMillis
                ?: nowMillis,
            updatedAtMillis = nowMillis
        )
        upsertLocalGroupState(updated)
        return true
    }

    private suspend fun storeEpochMetadataEvent(
        event: AlneMexGroupsV2Event,
        nowMillis: Long
    ): Boolean {
        // An epoch event for a group with no local record returns false and stores nothing.
        val existing = localGroupState(event.groupId) ?: return false
        val epochId = event.epochId?.trim().takeUnless { it.isNullOrEmpty() } ?: return false
        val membershipVersion = event.membershipVersion ?: return false
        val updated = existing.copy(
            epochId = epochId,
            membershipVersion = membershipVersion.toInt(),
            updatedAtMillis = nowMillis
        )
        upsertLocalGroupState(updated)
        return true
    }

    /**
     * Stored rows are found by these exact kind and key strings, so changing any of them leaves
     * existing rows unreachable.
     */
    companion object {
        /**
         * Upper bound for one projection repair query; missingMessageProjectionEvents clamps
         * requested limits to it.
         */
        const val ProjectionRepairLimit = 64

        const val cursorKind: String = "groups_fast_feed_cursor_v1"
        const val eventKind: String = "groups_fast_feed_event_v1"
        const val joinPreviewKind: String = "groups_fast_feed_join_preview_v1"
        const val localGroupKind: String = "groups_fast_feed_local_group_v1"

        /**
         * Keys embed the normalized group id, so differently written ids of the same group share
         * one row.
         */
        fun cursorKey(groupId: String): String = "groups_fast_feed:cursor:v1:${groupId.normalizedGroupId()}"

        fun eventKey(groupId: String, eventId: String): String {
            return "groups_fast_feed:event:v1:${groupId.normalizedGroupId()}:${eventId.trim()}"
        }

        fun joinPreviewKey(joinCodeHash: String): String {
            return "groups_fast_feed:join_preview:v1:${joinCodeHash.trim().lowercase()}"
        }

        fun localGroupKey(groupId: String): String {
            return "groups_fast_feed:local_group:v1:${groupId.normalizedGroupId()}"
        }
    }
}
