/*
 * Limits the group store to the calls a join path uses. These create a local group with an owner
 * and event id, make sure an address is a participant, read the group and participant back, and
 * materialize an avatar event under a txId.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.ParsedAlneMexGroupEvent

internal interface GroupsFastFeedJoinGroupRepository {
    /**
     * Each nowMillis default reads System.currentTimeMillis() at call time, so callers pass a
     * value only to fix the timestamp.
     */
    suspend fun createFastLocalGroup(
        groupId: String,
        name: String,
        ownerAddress: String,
        eventId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): GroupConversationEntity

    suspend fun ensureJoinedParticipant(
        groupId: String,
        address: String,
        role: String? = null,
        aliasHint: String? = null,
        nowMillis: Long = System.currentTimeMillis(),
    )

    suspend fun getGroup(groupId: String): GroupConversationEntity?

    suspend fun materializeJoinAvatarEvent(
        event: ParsedAlneMexGroupEvent,
        txId: String,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Boolean

    suspend fun participantForAddress(groupId: String, address: String): GroupParticipantEntity?
}
