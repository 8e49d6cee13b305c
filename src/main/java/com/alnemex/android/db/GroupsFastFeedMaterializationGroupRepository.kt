/*
 * Limits the group store to the two calls event materialization uses: looking up a participant by
 * address, and ingesting a parsed event with wallet, sender and txId, which reports a Boolean.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.ParsedAlneMexGroupEvent

internal interface GroupsFastFeedMaterializationGroupRepository {
    suspend fun participantForAddress(
        groupId: String,
        address: String,
    ): GroupParticipantEntity?

    suspend fun ingestEvent(
        event: ParsedAlneMexGroupEvent,
        walletAddress: String,
        senderAddress: String,
        txId: String,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Boolean
}
