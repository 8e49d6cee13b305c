/*
 * Keeps the local record of group conversations, their participants, stored group messages and
 * seen event ids in the Room database. It turns parsed group events and this device's own
 * membership actions into writes on those tables. Event ingestion, group creation and membership
 * changes run inside database.withTransaction, so a group row, its participant rows, a message row
 * and the seen-event mark commit together. Ids and addresses are trimmed before lookups, and
 * addresses compare ignoring case. participantForAddress tries an exact match before a
 * case-insensitive one, and upsertParticipantState keeps the stored spelling and never moves
 * updatedAtMillis backwards.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.ParsedAlneMexGroupEvent
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Local group conversations, their participants and messages, over the group DAOs.
 */
class GroupRepository(internal val database: AlneMexDatabase) :
    GroupsFastFeedJoinGroupRepository,
    GroupsFastFeedMaterializationGroupRepository {

    fun observeGroups(): Flow<List<GroupConversationEntity>> = database.groupConversationDao().observeGroups()

    /**
     * The id is trimmed to match the write paths here, which each trim the group id before
     * writing.
     */
    fun observeParticipants(groupId: String): Flow<List<GroupParticipantEntity>> =
        GroupRepositoryObserveParticipantsMap1(database.groupParticipantDao().observeParticipants(groupId.trim()))

    /** Oldest first, at most [limit] of the newest rows. */
    fun observeMessages(groupId: String, limit: Int = DEFAULT_ACTIVE_TIMELINE_LIMIT): Flow<List<GroupMessageEntity>> =
        database.groupMessageDao().observeMessages(groupId.trim()).map { rows ->
            rows.sortedWith(GroupRepositoryObserveMessagesThenBy(GroupRepositoryObserveMessagesCompareBy()))
                .takeLast(limit.coerceIn(1, MAX_ACTIVE_TIMELINE_LIMIT))
        }

    /** Up to [limit] visible messages strictly before [target], oldest first. */
    suspend fun messagesBefore(groupId: String, target: GroupMessageEntity, limit: Int): List<GroupMessageEntity> =
        database.groupMessageDao()
            .visibleMessagesBefore(groupId.trim(), 0L, target.createdAtMillis, target.id, limit.coerceAtLeast(1))
            .sortedWith(GroupRepositoryMessagesBeforeThenBy(GroupRepositoryMessagesBeforeCompareBy()))

    suspend fun messageByGroupMessageId(groupId: String, groupMessageId: String): GroupMessageEntity? =
        database.groupMessageDao().getByGroupMessageId(groupId.trim(), groupMessageId.trim())

    override suspend fun getGroup(groupId: String): GroupConversationEntity? {
        val normalized = groupId.trim()
        // A blank id returns null without a query.
        if (normalized.isEmpty()) return null
        return database.groupConversationDao().get(normalized)
    }

    suspend fun listActiveGroups(): List<GroupConversationEntity> = database.groupConversationDao().listActiveGroups()

    suspend fun listPushRegistrationEligibleGroupIds(walletAddress: String): List<String> =
        database.groupConversationDao().listPushRegistrationEligibleGroupIds(walletAddress.trim())

    /**
     * Rows failing hasUsableGroupParticipantAddress are dropped here, so
     * listJoinedParticipantAddresses only sees usable addresses too.
     */
    suspend fun listParticipants(groupId: String): List<GroupParticipantEntity> =
        database.groupParticipantDao().listForGroup(groupId.trim()).filter { it.hasUsableGroupParticipantAddress() }

    /**
     * The state match ignores case, and addresses differing only in letter case collapse to the
     * first row's spelling; "Ab" then "aB" yields just "Ab".
     */
    suspend fun listJoinedParticipantAddresses(groupId: String): List<String> =
        listParticipants(groupId)
            .filter { it.state.equals(STATE_JOINED, ignoreCase = true) }
            .map { it.address }
            .distinctBy { it.lowercase(Locale.US) }

    /**
     * Either id blank gives null; otherwise an exact match wins, and the case-insensitive lookup
     * finds a row stored as "Ab" when asked for "aB".
     */
    override suspend fun participantForAddress(groupId: String, address: String): GroupParticipantEntity? {
        val normalizedGroupId = groupId.trim()
        val normalizedAddress = address.trim()
        if (normalizedGroupId.isEmpty() || normalizedAddress.isEmpty()) return null
        return database.groupParticipantDao().get(normalizedGroupId, normalizedAddress)
            ?: database.groupParticipantDao().getForAddressNoCase(normalizedGroupId, normalizedAddress)
    }

    suspend fun deleteGroup(groupId: String): Int = database.groupConversationDao().delete(groupId.trim())

    suspend fun pruneGroupHistoryBefore(groupId: String, minTimestamp: Long): Int =
        pruneGroupHistoryBeforeCutoff(groupId.trim(), minTimestamp)

    override suspend fun createFastLocalGroup(
        groupId: String,
        name: String,
        ownerAddress: String,
        eventId: String,
        nowMillis: Long,
    ): GroupConversationEntity = database.withTransaction {
        val normalizedGroupId = groupId.trim()
        // A blank id throws IllegalArgumentException, which aborts the transaction with nothing
        // written.
        require(normalizedGroupId.isNotEmpty()) { "groupId must not be blank" }
        val existing = database.groupConversationDao().get(normalizedGroupId)
        // An existing row keeps its creator and creation time, takes the new name only when it is
        // non-blank, has its pending invite and archive flags cleared, and never gets an older
        // updatedAtMillis.
        val group = existing?.copy(
            name = name.trim().ifEmpty { existing.name.orEmpty() },
            pendingInvite = false,
            pendingInviteFromAddress = null,
            isArchived = false,
            updatedAtMillis = maxOf(existing.updatedAtMillis, nowMillis),
        ) ?: GroupConversationEntity(
            groupId = normalizedGroupId,
            name = name.trim(),
            createdBy = ownerAddress.trim().takeIf(String::isNotEmpty),
            createdAtMillis = nowMillis,
            pendingInvite = false,
            pendingInviteFromAddress = null,
            isArchived = false,
            updatedAtMillis = nowMillis,
        )
        database.groupConversationDao().upsert(group)
        // The owner is recorded as joined with role "owner"; a blank owner leaves participants
        // untouched.
        if (ownerAddress.isNotBlank()) {
            upsertParticipantState(normalizedGroupId, ownerAddress, STATE_JOINED, "owner", null, nowMillis)
        }
        // A non-blank event id is stored in the seen table, so ingestEvent later finds this event
        // already recorded.
        eventId.trim().takeIf(String::isNotEmpty)?.let { markSeen(normalizedGroupId, it, null, nowMillis) }
        // The stored row is re-read so callers get what the database holds, with the in-memory
        // value as fallback.
        database.groupConversationDao().get(normalizedGroupId) ?: group
    }

    override suspend fun ensureJoinedParticipant(
        groupId: String,
        address: String,
        role: String?,
        aliasHint: String?,
        nowMillis: Long,
    ) {
        val normalizedGroupId = groupId.trim()
        // Does nothing for a blank id, an unusable address or a group that is not stored, so no
        // participant rows are created for unknown groups.
        if (normalizedGroupId.isEmpty() || !isUsableGroupParticipantAddress(address)) return
        if (database.groupConversationDao().get(normalizedGroupId) == null) return
        upsertParticipantState(normalizedGroupId, address, STATE_JOINED, role, aliasHint, nowMillis)
    }

    /**
     * The shared body also runs from ingestEvent, inside that method's own transaction.
     */
    override suspend fun materializeJoinAvatarEvent(
        event: ParsedAlneMexGroupEvent,
        txId: String,
        createdAtMillis: Long,
    ): Boolean = database.withTransaction { materializeJoinAvatarEventBody(event, createdAtMillis, txId) }

    /** Marks [address] joined and clears the pending invite; null when the group is unknown. */
    suspend fun acceptInvite(groupId: String, address: String, nowMillis: Long): GroupConversationEntity? =
        changeOwnMembership(groupId, address, STATE_JOINED, nowMillis, archive = false)

    /** Marks [address] declined and archives the invite; null when the group is unknown. */
    suspend fun declineInvite(groupId: String, address: String, nowMillis: Long): GroupConversationEntity? =
        changeOwnMembership(groupId, address, STATE_DECLINED, nowMillis, archive = true)

    /** Marks [address] left and archives the group; null when the group is unknown. */
    suspend fun leaveGroup(groupId: String, address: String, nowMillis: Long): GroupConversationEntity? =
        changeOwnMembership(groupId, address, STATE_LEFT, nowMillis, archive = true)

    /**
     * The owner stays joined and joined members stay joined; every other requested address is
     * invited afresh, and active members missing from the request are marked removed.
     */
    suspend fun updateLocalGroupParticipants(
        group: GroupConversationEntity,
        ownerAddress: String,
        participantAddresses: List<String>,
        createdAtMillis: Long,
    ) = database.withTransaction {
        val groupId = group.groupId.trim()
        // The owner goes first, so distinctBy keeps the owner's spelling if the list repeats it in
        // another case; Locale.US keeps lowercasing independent of the device locale.
        val requested = (listOf(ownerAddress) + participantAddresses)
            .map(String::trim)
            .filter(::isUsableGroupParticipantAddress)
            .distinctBy { it.lowercase(Locale.US) }
        val requestedKeys = requested.map { it.lowercase(Locale.US) }.toSet()
        requested.forEach { address ->
            val isOwner = address.equals(ownerAddress.trim(), ignoreCase = true)
            // An existing joined member stays joined; any other requested address, including one
            // that left or declined, becomes invited.
            val joined = participantForAddress(groupId, address)?.state.equals(STATE_JOINED, ignoreCase = true)
            val state = if (isOwner || joined) STATE_JOINED else STATE_INVITED
            upsertParticipantState(groupId, address, state, if (isOwner) "owner" else null, null, createdAtMillis)
        }
        // Only joined or invited rows missing from the request become removed; left, declined and
        // removed rows stay. Example: request owner A plus B, stored A joined, C invited, D left
        // gives A joined, B invited, C removed, D left.
        database.groupParticipantDao().listForGroup(groupId)
            .filter {
                it.address.trim().lowercase(Locale.US) !in requestedKeys &&
                    (it.state.equals(STATE_JOINED, ignoreCase = true) || it.state.equals(STATE_INVITED, ignoreCase = true))
            }
            .forEach { database.groupParticipantDao().upsert(it.copy(state = STATE_REMOVED, updatedAtMillis = createdAtMillis)) }
        // The group's updatedAtMillis only moves forward.
        database.groupConversationDao().get(groupId)?.let { current ->
            database.groupConversationDao().upsert(current.copy(updatedAtMillis = maxOf(current.updatedAtMillis, createdAtMillis)))
        }
    }

    /** Stores an event this device sent itself as an outbound system row. */
    suspend fun recordOutboundGroupSystemEvent(
        group: GroupConversationEntity,
        senderAddress: String,
        messageId: String,
        payload: String,
        createdAtMillis: Long,
    ) = database.withTransaction {
        val groupId = group.groupId.trim()
        // An already stored message id makes the call a no-op, so a retry neither duplicates the
        // row nor marks it seen again.
        if (database.groupMessageDao().getByGroupMessageId(groupId, messageId.trim()) != null) return@withTransaction
        database.groupMessageDao().upsert(
            GroupMessageEntity(
                groupId = groupId,
                groupMessageId = messageId.trim(),
                txId = null,
                senderAddress = senderAddress.trim(),
                payload = payload,
                payloadType = payloadTypeOf(AlneMexGroupPayloadTypeSystem, payload),
                direction = DIRECTION_OUTBOUND,
                isSystem = true,
                createdAtMillis = createdAtMillis,
            ),
        )
        // The message id doubles as the seen event id for self-sent system events.
        markSeen(groupId, messageId.trim(), null, createdAtMillis)
    }

    /**
     * Applies one received or self-sent group event. Returns true when the event was stored now,
     * false for a duplicate, an event for an unknown group that cannot create it, or a
     * rejected avatar update.
     */
    override suspend fun ingestEvent(
        event: ParsedAlneMexGroupEvent,
        walletAddress: String,
        senderAddress: String,
        txId: String,
        createdAtMillis: Long,
    ): Boolean = database.withTransaction {
        val groupId = event.groupId.trim()
        if (groupId.isEmpty()) return@withTransaction false
        val normalizedTxId = txId.trim().takeIf(String::isNotEmpty)
        // Falls back to eventId when the event carries no group message id.
        val groupMessageId = (event.groupMessageId ?: event.eventId).trim()
        // A row counts as existing when its message id, or its non-blank tx id, is already stored
        // for this group.
        val existingRow = database.groupMessageDao().getByGroupMessageId(groupId, groupMessageId)
            ?: normalizedTxId?.let { database.groupMessageDao().getByGroupTxId(groupId, it) }
        val seen = database.groupSeenEventDao().get(groupId, event.eventId) != null
        // When the short-circuit applies, only the tx id is attached to the seen record and false
        // is returned; avatar-only events pass false as the second argument.
        if (shouldShortCircuitSeenGroupEvent(seen, !event.isAvatarMetadataOnly, existingRow != null)) {
            normalizedTxId?.let { database.groupSeenEventDao().attachTxId(groupId, event.eventId, it) }
            return@withTransaction false
        }
        // A missing or non-positive event time falls back to the caller's time; 0 becomes
        // createdAtMillis.
        val eventTime = event.createdAtMillis?.takeIf { it > 0L } ?: createdAtMillis
        // The event's actor wins over the transport sender.
        val sender = (event.actorAddress ?: senderAddress).trim()
        val self = walletAddress.trim()
        var group = database.groupConversationDao().get(groupId)
        if (group == null) {
            // An unknown group is created only from an invite that also passes
            // canMaterializeAvatarWithoutExistingGroup; anything else returns false without
            // marking the event seen.
            if (!event.isInvite || !event.canMaterializeAvatarWithoutExistingGroup()) return@withTransaction false
            // An invite sent by this wallet is not pending; one from another sender is pending and
            // records that sender.
            val invitedBySomeoneElse = !sender.equals(self, ignoreCase = true)
            group = GroupConversationEntity(
                groupId = groupId,
                name = event.groupName,
                createdBy = event.createdBy ?: sender.takeIf(String::isNotEmpty),
                createdAtMillis = eventTime,
                pendingInvite = invitedBySomeoneElse,
                pendingInviteFromAddress = sender.takeIf { invitedBySomeoneElse && it.isNotEmpty() },
                isArchived = false,
                updatedAtMillis = eventTime,
            )
            database.groupConversationDao().upsert(group)
        }
        // Avatar-only events stop here, with no participant change, message row or seen mark from
        // this method; the result comes from the shared body.
        if (event.isAvatarMetadataOnly) return@withTransaction materializeJoinAvatarEventBody(event, eventTime, txId)
        when {
            event.isInvite || event.isMemberUpdate -> {
                event.participants.forEach { address ->
                    val isSelf = address.equals(self, ignoreCase = true)
                    val current = participantForAddress(groupId, address)
                    // Joined members stay joined; this wallet stays invited while the group's
                    // invite is pending; every other listed address becomes joined.
                    val state = when {
                        current?.state.equals(STATE_JOINED, ignoreCase = true) -> STATE_JOINED
                        isSelf && group.pendingInvite -> STATE_INVITED
                        else -> STATE_JOINED
                    }
                    // Only the group's creator gets "owner", compared ignoring case; everyone else
                    // keeps the stored role, and alias hints are kept as stored.
                    val role = if (address.equals(group.createdBy, ignoreCase = true)) "owner" else current?.role
                    upsertParticipantState(groupId, address, state, role, current?.aliasHint, eventTime)
                }
                // The name is rewritten only when the event carries a different one.
                event.groupName?.takeIf { it != group.name }?.let { name ->
                    database.groupConversationDao().upsert(group.copy(name = name))
                }
            }
            // Join and decline change only the sender's row.
            event.type == "group_join_v1" -> upsertParticipantState(groupId, sender, STATE_JOINED, null, null, eventTime)
            // A leave naming a target other than the sender, ignoring case, marks that target
            // removed; with no target, or the sender as target, the sender is marked left.
            event.type == "group_leave_v1" ->
                upsertParticipantState(groupId, event.targetAddress ?: sender, if (event.targetAddress != null && !event.targetAddress.equals(sender, true)) STATE_REMOVED else STATE_LEFT, null, null, eventTime)
            event.type == "group_decline_v1" -> upsertParticipantState(groupId, sender, STATE_DECLINED, null, null, eventTime)
        }
        // One message row per message id or tx id; a repeat still reaches markSeen below.
        if (existingRow == null) {
            val payload = if (event.isMessage) event.message ?: event.raw else event.raw
            // Chat messages store their text when present, otherwise the raw event; direction is
            // outbound when the sender equals this wallet, ignoring case.
            database.groupMessageDao().upsert(
                GroupMessageEntity(
                    groupId = groupId,
                    groupMessageId = groupMessageId,
                    txId = normalizedTxId,
                    senderAddress = sender,
                    payload = payload,
                    payloadType = payloadTypeOf(if (event.isMemberUpdate) AlneMexGroupPayloadTypeMembership else AlneMexGroupPayloadTypeSystem, payload, event.isMessage),
                    direction = if (sender.equals(self, ignoreCase = true)) DIRECTION_OUTBOUND else DIRECTION_INBOUND,
                    isSystem = event.isSystem,
                    createdAtMillis = eventTime,
                ),
            )
        }
        // Seen time uses the caller's time, not eventTime.
        markSeen(groupId, event.eventId, normalizedTxId, createdAtMillis)
        // Only moves forward: stored 5000 with eventTime 4000 stays 5000.
        database.groupConversationDao().get(groupId)?.let { current ->
            if (eventTime > current.updatedAtMillis) database.groupConversationDao().upsert(current.copy(updatedAtMillis = eventTime))
        }
        true
    }

    /**
     * For each group whose own participant row is not joined although this wallet's own join
     * event is stored, marks the wallet joined again. Returns how many groups were repaired.
     */
    suspend fun recoverSelfJoinMembership(groupIds: List<String>, selfWallet: String): Int {
        val self = selfWallet.trim()
        // A blank wallet repairs nothing.
        if (self.isEmpty()) return 0
        var recovered = 0
        // Ids are trimmed, blanks dropped and each group visited once; groups not stored are
        // skipped.
        groupIds.map(String::trim).filter(String::isNotEmpty).distinct().forEach { groupId ->
            if (database.groupConversationDao().get(groupId) == null) return@forEach
            val participant = participantForAddress(groupId, self)
            // Already joined members are skipped; a missing participant row counts as not joined.
            if (participant?.state.equals(STATE_JOINED, ignoreCase = true)) return@forEach
            // Checks up to SELF_JOIN_CANDIDATE_LIMIT rows and takes the first whose payload parses
            // as group_join_v1 and is no older than the participant's last update; unparsable
            // payloads are skipped.
            val join = database.groupMessageDao().candidateSelfJoinEvents(groupId, self, SELF_JOIN_CANDIDATE_LIMIT)
                .firstOrNull { row ->
                    val parsed = com.alnemex.android.protocol.AlneMexGroupPayload.parseOrNull(row.payload)
                    // Example: participant updated at 9000; a join at 8000 is ignored, one at 9000
                    // qualifies.
                    parsed?.type == "group_join_v1" && row.createdAtMillis >= (participant?.updatedAtMillis ?: 0L)
                } ?: return@forEach
            // Keeps the stored spelling, role and alias; the join's time becomes the update time
            // unless the stored one is later.
            upsertParticipantState(groupId, participant?.address ?: self, STATE_JOINED, participant?.role, participant?.aliasHint, join.createdAtMillis)
            recovered += 1
        }
        return recovered
    }

    /**
     * Shared by accept, decline and leave; returns null for an unknown group, otherwise the
     * re-read group after the change.
     */
    private suspend fun changeOwnMembership(
        groupId: String,
        address: String,
        state: String,
        nowMillis: Long,
        archive: Boolean,
    ): GroupConversationEntity? = database.withTransaction {
        val current = database.groupConversationDao().get(groupId.trim()) ?: return@withTransaction null
        // An unusable address skips only the participant write; the invite is still cleared and
        // the archive flag still set.
        if (isUsableGroupParticipantAddress(address)) {
            val participant = participantForAddress(current.groupId, address)
            upsertParticipantState(current.groupId, participant?.address ?: address, state, participant?.role, participant?.aliasHint, nowMillis)
        }
        val updated = current.copy(
            pendingInvite = false,
            pendingInviteFromAddress = null,
            isArchived = archive,
            updatedAtMillis = maxOf(current.updatedAtMillis, nowMillis),
        )
        database.groupConversationDao().upsert(updated)
        database.groupConversationDao().get(current.groupId)
    }

    /**
     * Null role or alias keeps the stored value, state is always overwritten, and the stored
     * address spelling is reused so a case variant updates the same row. Example: stored 7000,
     * nowMillis 6000 keeps 7000.
     */
    private suspend fun upsertParticipantState(
        groupId: String,
        address: String,
        state: String,
        role: String?,
        aliasHint: String?,
        nowMillis: Long,
    ) {
        val normalizedAddress = address.trim()
        if (!isUsableGroupParticipantAddress(normalizedAddress)) return
        val existing = participantForAddress(groupId, normalizedAddress)
        database.groupParticipantDao().upsert(
            GroupParticipantEntity(
                groupId = groupId,
                address = existing?.address ?: normalizedAddress,
                role = role ?: existing?.role,
                state = state,
                aliasHint = aliasHint ?: existing?.aliasHint,
                updatedAtMillis = maxOf(existing?.updatedAtMillis ?: 0L, nowMillis),
            ),
        )
    }

    /**
     * An upsert, so seeing the same event again replaces its tx id and seen time.
     */
    private suspend fun markSeen(groupId: String, eventId: String, txId: String?, nowMillis: Long) {
        database.groupSeenEventDao().upsert(
            GroupSeenEventEntity(groupId = groupId, eventId = eventId, txId = txId, seenAtMillis = nowMillis),
        )
    }

    /**
     * Non-message events take the given system type; messages parse as chat payloads, a type
     * containing "reaction" in any case gives reaction, and a parse failure or any other type
     * gives chat.
     */
    private fun payloadTypeOf(systemType: String, payload: String, isMessage: Boolean = false): String {
        if (!isMessage) return systemType
        val parsed = runCatching { AlneMexChatPayload.parse(payload) }.getOrNull() ?: return AlneMexGroupPayloadTypeChat
        return if (parsed.type?.contains("reaction", ignoreCase = true) == true) AlneMexGroupPayloadTypeReaction else AlneMexGroupPayloadTypeChat
    }

    /**
     * States and directions are written in these lower-case forms, but state reads elsewhere in
     * this class compare them ignoring case.
     */
    private companion object {
        const val STATE_JOINED = "joined"
        const val STATE_INVITED = "invited"
        const val STATE_LEFT = "left"
        const val STATE_DECLINED = "declined"
        const val STATE_REMOVED = "removed"
        const val DIRECTION_INBOUND = "inbound"
        const val DIRECTION_OUTBOUND = "outbound"
        const val AlneMexGroupPayloadTypeChat = "chat"
        const val AlneMexGroupPayloadTypeReaction = "reaction"
        const val AlneMexGroupPayloadTypeMembership = "membership"
        const val AlneMexGroupPayloadTypeSystem = "system"
        /**
         * observeMessages clamps its limit to 1..MAX_ACTIVE_TIMELINE_LIMIT, so 5000 keeps the
         * newest 1000 rows and 0 keeps one.
         */
        const val DEFAULT_ACTIVE_TIMELINE_LIMIT = 500
        const val MAX_ACTIVE_TIMELINE_LIMIT = 1000
        const val SELF_JOIN_CANDIDATE_LIMIT = 20
    }
}
