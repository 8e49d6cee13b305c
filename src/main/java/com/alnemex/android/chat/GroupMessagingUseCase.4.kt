package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedJoinCodePublishUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import com.alnemex.android.groups.GroupsFastFeedJoinUseCase
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedOutbox
import com.alnemex.android.groups.GroupsFastFeedOutboxWorker
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

/**
 * Each call builds its own repositories and stores over the shared database and sync state.
 */
class GroupMessagingUseCase(
    private val database: AlneMexDatabase,
    private val groupRepository: GroupRepository,
    private val syncStateRepository: SyncStateRepository,
    private val appContext: Context? = null,
    private val deviceIdProvider: () -> String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {

    // Fails with "own_group" instead of returning a preview when the code points at a group this
    // wallet manages.
    suspend fun previewJoinCode(input: String): GroupsFastFeedJoinPreview {
        val binding = requireGroupAccount0Binding()
        val localRepository = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(syncStateRepository, database)
        )
        val signer = groupAccount0Signer(binding)
        val joinUseCase = GroupsFastFeedJoinUseCase(
            localRepository = localRepository,
            groupRepository = groupRepository,
            epochKeyStore = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao()),
            nowMillis = nowMillis
        )
        val preview = joinUseCase.previewJoinCode(
            input,
            binding.address,
            deviceIdProvider(),
            signer
        )
        // Joining a group that this wallet itself manages is rejected.
        if (isOwnManagedGroupJoinTarget(input, preview, binding.address)) {
            error("own_group")
        }
        return preview
    }

    suspend fun groupInviteLink(groupId: String): String? {
        val roomState = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(syncStateRepository, database)
        ).localGroupState(groupId)
        // A non-blank share URL is preferred; the join code is the fallback, and null means
        // neither is set.
        roomState?.shareUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return roomState?.joinCode?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Only the group's owner may change the admission mode; anyone else fails the require below.
    suspend fun publishGroupInviteMode(
        group: GroupConversationEntity,
        mode: AlneMexGroupsV2JoinAdmissionMode
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val wallet = loadWallet(binding)
        val localRepository = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(syncStateRepository, database)
        )
        val roomState = localRepository.localGroupState(group.groupId)
            ?: error("Gruppe konnte nicht geladen werden.")
        // The entity's createdBy wins when it is non-blank; otherwise the room state's owner
        // decides. Addresses are compared ignoring case, so hex case differences still match.
        val localOwnerWallet = group.createdBy?.takeIf { it.isNotBlank() } ?: roomState.ownerWallet
        require(localOwnerWallet.equals(binding.address, ignoreCase = true)) {
            "Nur der Gruppenadministrator kann den Einladungscode aendern."
        }
        val outbox = GroupsFastFeedOutbox(database)
        val epochKeyStore = AlneMexGroupsV2EpochKeyStore(
            syncStateRepository,
            database.groupV2EpochKeyDao()
        )
        // May be null when no current key exists; it is then passed on as a null key.
        val epochKey = epochKeyStore.currentKey(group.groupId)
        val signer = groupAccount0Signer(binding)
        val publishResult = GroupsFastFeedJoinCodePublishUseCase(
            outboxStore = outbox,
            nowMillis = nowMillis
        ).publishJoinCode(
            groupId = group.groupId,
            joinCodeId = roomState.joinCodeId,
            groupTitle = AlneMexSupportGroupPresentationPolicy.displayTitle(
                requestedGroupId = group.groupId,
                groupName = group.name,
                payloadName = roomState.title
            ),
            admissionMode = mode,
            walletAddress = binding.address,
            deviceId = deviceIdProvider(),
            epochId = roomState.epochId,
            membershipVersion = roomState.membershipVersion,
            epochKeyBase64Url = epochKey?.keyBase64Url,
            signerPublicKeyHex = binding.publicKeyHex,
            null,
            signRequest = signer
        )
        val persistedRoomState = localRepository.storePublishedJoinCode(publishResult)
        // Not yet acknowledged by the server: let the outbox worker retry the append.
        if (publishResult.appendResult.serverSeq == 0L) {
            // Without an application context, no retry worker is scheduled here.
            appContext?.let {
                GroupsFastFeedOutboxWorker.enqueue(it, reason = "group_invite_mode_pending", serverSeq = 1L)
            }
        }
        return EnqueuedGroupAction(
            outboxEntries = emptyList(),
            wallet = wallet,
            group = group,
            joinCode = persistedRoomState?.joinCode ?: publishResult.joinCode,
            shareUrl = persistedRoomState?.shareUrl ?: publishResult.shareUrl
        )
    }

}
