package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedFeatureFlags
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.groups.AlneMexGroupRejoinPolicy
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore

class GroupMessagingUseCase(
    private val syncStateRepository: SyncStateRepository,
    val database: AlneMexDatabase,
    val groupRepository: GroupRepository,
) {
    companion object

    // Fails unless fast feed is enabled and the group has a current epoch key.
    private suspend fun requireGroupFastFeedAppendReady(groupId: String) {
        // The flag is checked first, so no key lookup runs while fast feed is disabled; both
        // checks throw IllegalArgumentException.
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        // A new key store is built on every call, so nothing is cached between calls.
        val epochKeyStore = AlneMexGroupsV2EpochKeyStore(
            syncStateRepository,
            database.groupV2EpochKeyDao(),
        )
        requireNotNull(epochKeyStore.currentKey(groupId)) { "Gruppenschluessel fehlt." }
    }

    // A failure while reading the local fast-feed state is treated as an unknown join mode.
    private suspend fun canRejoinGroupForSend(
        group: GroupConversationEntity,
        walletAddress: String,
    ): Boolean {
        // Null means no local state, no join mode or a read failure, and the policy cannot tell
        // these apart.
        val storageJoinMode = runCatching {
            GroupsFastFeedLocalRepository(
                GroupsFastFeedRoomStateStore(
                    syncStateRepository,
                    database,
                ),
            ).localGroupState(group.groupId)?.joinMode?.wireValue
        }.getOrNull()
        // Null when the wallet has no local participant row, and it is passed on to the policy
        // unchanged.
        val localParticipantRole = groupRepository.participantForAddress(
            group.groupId,
            walletAddress,
        )?.role
        return AlneMexGroupRejoinPolicy.canRejoin(
            group.groupId,
            storageJoinMode,
            group.createdBy,
            walletAddress,
            localParticipantRole,
        )
    }
}
