package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.groups.GroupsFastFeedJoinCodeParser
import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import com.alnemex.android.groups.GroupsFastFeedJoinRequestPolicy
import com.alnemex.android.groups.GroupsFastFeedJoinUseCase
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.groups.AlneMexGroupRejoinPolicy
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import java.util.Locale

/**
 * Entry point for joining groups and sending group payloads as account0. Every send overload
 * funnels into sendGroupPayloadPinned.
 */
class GroupMessagingUseCase(
    private val database: AlneMexDatabase,
    private val groupRepository: GroupRepository,
    private val syncStateRepository: SyncStateRepository,
    private val appContext: Context?,
    private val deviceIdProvider: () -> String,
    private val nowMillis: () -> Long,
) {
    companion object

    /**
     * Joins with account0 and returns an action with no enqueued items, only the wallet and any
     * group that became visible.
     */
    suspend fun requestGroupJoin(
        input: String,
        preview: GroupsFastFeedJoinPreview,
        ingressOperationId: String?,
    ): EnqueuedGroupAction {
        val account0 = requireGroupAccount0Binding()
        val wallet = loadWallet(account0)
        val localRepository = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(
                database = database,
                syncStateRepository = syncStateRepository,
            ),
        )
        // The same signer serves the join and the later fast-feed registration, so both are signed
        // by account0.
        val sign = groupAccount0Signer(account0)
        val groupsV2EpochKeyStore = AlneMexGroupsV2EpochKeyStore(
            storage = syncStateRepository,
            dao = database.groupV2EpochKeyDao(),
        )
        // A non-blank ingress operation id is reused; otherwise the policy creates a new one.
        val requestId = ingressOperationId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { { it } }
            ?: GroupsFastFeedJoinRequestPolicy::newOperationId
        // The embedded-welcome fallback guard holds only while no local group row exists for the
        // id.
        val joinUseCase = GroupsFastFeedJoinUseCase(
            localRepository = localRepository,
            groupRepository = groupRepository,
            epochKeyStore = groupsV2EpochKeyStore,
            nowMillis = nowMillis,
            operationIdFactory = requestId,
            syncEmbeddedWelcomeFallbackGuard = { groupId: String ->
                groupRepository.getGroup(groupId) == null
            },
        )
        // The trailing lambda re-checks the raw input so that a join to a group this account
        // already owns or administers can be blocked.
        val result = joinUseCase.requestJoinAndMaterialize(
            rawJoinCodeOrUrl = input,
            expectedActorPubkeyHex = account0.address,
            deviceId = deviceIdProvider(),
            deviceDelegationPublicKeyHex = account0.publicKeyHex,
            invokeSign = sign,
        ) { joinPreview, _ ->
            isOwnManagedGroupJoinTarget(input, joinPreview, account0.address)
        }
        val visibleGroup = result.visibleGroup
        // Registration and the push refresh run only when the join produced a visible group.
        if (visibleGroup != null) {
            registerFastFeedGroupIfPossible(
                binding = account0,
                groupId = visibleGroup.groupId,
                updatedAtMillis = 0L,
                sign = sign,
            )
            // Without an app context the push refresh is skipped; the join result is unchanged.
            appContext?.let {
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context = it,
                    reason = "group_join_visible",
                    onlyIfAuthorized = true,
                )
            }
        }
        return EnqueuedGroupAction(emptyList(), wallet, result.visibleGroup)
    }

    private suspend fun isOwnManagedGroupJoinTarget(
        input: String,
        preview: GroupsFastFeedJoinPreview,
        walletAddress: String,
    ): Boolean {
        // Locale.US keeps lowercasing independent of the device locale, for example the Turkish
        // dotless i.
        val normalizedWallet = walletAddress.trim().lowercase(Locale.US)
        // A blank wallet never counts as a managed target, so it cannot match an empty creator or
        // createdBy value.
        if (normalizedWallet.isEmpty()) {
            return false
        }
        // An unparseable join code simply yields no creator.
        val descriptorCreator = runCatching {
            GroupsFastFeedJoinCodeParser.resolve(input).descriptor
                ?.optString("created_by_wallet")
                ?.trim()
                ?.lowercase(Locale.US)
        }.getOrNull()
        val localGroup = groupRepository.getGroup(preview.groupId)
        val localParticipant = groupRepository.participantForAddress(preview.groupId, normalizedWallet)
        // Any one source is enough: the descriptor creator, the local group's createdBy, or an
        // owner or admin role on the local participant.
        val ownerOrAdmin = descriptorCreator == normalizedWallet ||
            localGroup?.createdBy?.trim()?.equals(normalizedWallet, ignoreCase = true) == true ||
            localParticipant?.role?.trim()?.let { role ->
                role.equals("owner", ignoreCase = true) || role.equals("admin", ignoreCase = true)
            } == true
        // A missing participant row passes a null local state to the policy.
        return AlneMexGroupRejoinPolicy.shouldBlockOwnManagedJoin(
            ownerOrAdmin = ownerOrAdmin,
            localState = localParticipant?.state,
        )
    }

    suspend fun sendGroupMessage(
        groupId: String,
        senderAddress: String,
        message: String,
    ): EnqueuedGroupAction {
        return sendGroupPayload(groupId, senderAddress, message)
    }

    suspend fun sendGroupPayload(
        groupId: String,
        senderAddress: String,
        payload: String,
        stableEventId: String? = null,
        stableCreatedAtMillis: Long? = null,
    ): EnqueuedGroupAction {
        // A plain send has no expected owner, no-op pin hooks and no local media postimage.
        return sendGroupPayloadPinned(
            groupId,
            senderAddress,
            payload,
            stableEventId,
            stableCreatedAtMillis,
            null,
            {},
            {},
            null,
        )
    }

    /**
     * Unlike sendGroupPayload, this path requires a stable event id and creation time.
     */
    internal suspend fun sendGroupPayloadWithLocalMediaPostimage(
        groupId: String,
        senderAddress: String,
        payload: String,
        localMediaPostimage: TimelineLocalMediaPostimage,
        stableEventId: String,
        stableCreatedAtMillis: Long,
    ): EnqueuedGroupAction {
        return sendGroupPayloadPinned(
            groupId,
            senderAddress,
            payload,
            stableEventId,
            stableCreatedAtMillis,
            null,
            {},
            {},
            localMediaPostimage,
        )
    }

    internal suspend fun sendAcceptedAttachmentGroupPayload(
        groupId: String,
        senderAddress: String,
        payload: String,
        stableEventId: String,
        stableCreatedAtMillis: Long,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        onPinnedBeforePublish: suspend () -> Unit,
        onPinnedLocalCommit: suspend (String) -> Unit,
        localMediaPostimage: TimelineLocalMediaPostimage,
    ): EnqueuedGroupAction {
        return sendGroupPayloadPinned(
            groupId,
            senderAddress,
            payload,
            stableEventId,
            stableCreatedAtMillis,
            expectedOwner,
            onPinnedBeforePublish,
            onPinnedLocalCommit,
            localMediaPostimage,
        )
    }
}
