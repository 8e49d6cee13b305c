package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedFeatureFlags
import com.alnemex.android.groups.GroupsFastFeedJoinRequestAdminUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GroupMessagingUseCase(
    private val groupRepository: GroupRepository,
    private val syncStateRepository: SyncStateRepository,
    private val walletProvider: () -> String,
    private val groupAccount0Binding: () -> WalletGroupAccount0Binding = { error("Group Account-0 binding not configured.") },
    private val groupAccount0Signer: (WalletGroupAccount0Binding) -> ((String) -> String) = { binding -> { _ -> error("Group Account-0 signer not configured for ${binding.address}.") } },
    private val deviceIdProvider: () -> String = { "local-device" },
    private val enqueueRelaySend: suspend (RelayEnvelopePayload) -> Unit,
    private val signGroupEvent: suspend (
        roomId: String,
        signerAddress: String,
        signerDeviceId: String,
        payloadComplete: Boolean,
        eventHash: String,
    ) -> GroupEventSignaturesPayload? = { _, _, _, _, _ -> null },
    private val sendRetryPolicy: AlneMexSendRetryPolicy = AlneMexSendRetryPolicy(),
    private val awaitRelayStorageAck: suspend (String, String) -> Boolean = { _, _ -> true },
    private val relayStorageAckTimeoutMs: Long = 12_000L,
    private val database: AlneMexDatabase,
    private val groupFastFeedRoomStateStore: GroupsFastFeedRoomStateStore = GroupsFastFeedRoomStateStore(syncStateRepository, database),
    private val groupFastFeedLocalRepository: GroupsFastFeedLocalRepository = GroupsFastFeedLocalRepository(groupFastFeedRoomStateStore),
    private val groupFastFeedPrepareRoomUseCase: GroupsFastFeedPrepareRoomUseCase = GroupsFastFeedPrepareRoomUseCase(),
    private val groupFastFeedEventSigner: com.alnemex.android.sync.GroupFastFeedEventSigner = AlneMexSecureGroupFastFeedEventSignerFactory.create(database.groupFastFeedEventSigningSeedDao()),
    private val groupFastFeedSigningUseCase: GroupsFastFeedSigningUseCase = GroupsFastFeedSigningUseCase(groupFastFeedLocalRepository, groupFastFeedEventSigner),
    private val groupFastFeedIntentsUseCase: GroupsFastFeedIntentsUseCase = GroupsFastFeedIntentsUseCase(database.groupFastFeedIntentDao()),
    private val groupFastFeedFileAdapterFacade: GroupsFastFeedFileAdapterFacade = AlneMexGroupsFastFeedFileAdapterFacade(database.fileTransferDao(), database.groupFastFeedFileDao()),
    private val groupSnapshotSender: GroupSnapshotSenderPort? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val localSignerDeviceId: String = "android-local",
    private val fastFeedInboxAppendUseCaseFactory: (AlneMexMailboxApi) -> AppendGroupFastFeedEventUseCase? = { api ->
        AppendGroupFastFeedEventUseCase(
            mailboxApi = api,
            localRoomStateStore = AndroidGroupFastFeedRoomStateStore(
                syncStateRepository = syncStateRepository,
                groupFastFeedPrepareRoomUseCase = groupFastFeedPrepareRoomUseCase,
            ),
            signingUseCase = groupFastFeedSigningUseCase,
            knownPinnedMaintainerPort = KnownPinnedMaintainerPort { _, _, _ -> null },
            fastFeedServiceSigningConfig = FastFeedServiceSigningConfig(),
            localSignerDeviceId = localSignerDeviceId,
        )
    },
    private val fastFeedInboxAppendSigningContext: com.alnemex.android.sync.GroupFastFeedSigningContext? = null,
    private val fastFeedPollUseCase: PollGroupFastFeedRoomsUseCase = PollGroupFastFeedRoomsUseCase(
        groupRepository = groupRepository,
        syncStateRepository = syncStateRepository,
        database = database,
        groupFastFeedLocalRepository = groupFastFeedLocalRepository,
    ),
    private val requestGroupSnapshotFromAdmin: suspend (groupId: String, requesterAddress: String, requesterDeviceId: String) -> GroupsFastFeedSnapshotPayload? = { _, _, _ -> null },
    private val groupsV2MessagingEnabled: () -> Boolean = { false },
    private val epochSyncStubMlsOutbound: AndroidEpochSyncMlsOutboundBridge? = null,
    private val epochSyncStubMlsApplication: AndroidEpochSyncMlsApplicationBridge? = null,
    private val announcementsAdminUseCase: GroupAnnouncementsAdminUseCase? = null,
) {
    suspend fun acceptFastFeedJoinRequest(
        group: GroupConversationEntity,
        request: GroupsFastFeedJoinRequestSummary,
    ): Boolean {
        // A disabled flag throws IllegalArgumentException rather than returning false, so callers
        // must treat the two outcomes differently.
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        val binding = requireGroupAccount0Binding()
        val myAddress = binding.address
        // The address is normalized with Locale.US so lowercasing doesn't depend on the device
        // locale. This one form is reused for the invite, the participant row and the join-request
        // deletion, so all three agree.
        val targetAddress = request.requesterWallet.trim().lowercase(Locale.US)
        // Returning here happens before any event, key or row is written.
        if (myAddress.isEmpty() || targetAddress.isEmpty()) return false
        // This single timestamp is shared by the invite, the signed event, the stored epoch key,
        // the participant row and the members payload.
        val timestamp = nowMillis()
        // The id comes only from the request id, so accepting the same request again yields the
        // same id; " Req-7 " becomes "group_join_accept_req-7". The event id below follows the
        // same rule.
        val deliveryId = "group_join_accept_${request.requestId.trim().lowercase(Locale.US)}"
        val inviteGroup = group
        val inviteMembers = listOf(targetAddress)
        val basePayload = buildDirectGroupInvitePayload(
            group = inviteGroup,
            messageId = deliveryId,
            fromAddress = myAddress,
            toAddress = targetAddress,
            members = inviteMembers,
            timestampMillis = timestamp,
        )
        val payloadJson = withEpochDeliveryFields(basePayload, group.groupId, targetAddress, request.requestId, autoJoin = true)
        // The keep list names exactly one device, the requester's, for the epoch event.
        val keepListDevices = JSONArray().put(
            JSONObject()
                .put("wallet", targetAddress)
                .put("device_id", request.requesterDeviceId)
                .put("algorithm", "alnemex-direct-fast-group-invite-v1")
                .put("delivery", "direct_fast")
                .put("request_id", request.requestId),
        )
        val roomStateStore = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(syncStateRepository, database),
        )
        val epochKeyStore = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao())
        // Without a current epoch key nothing is signed, sent or stored, and the request stays
        // pending.
        val currentKey = epochKeyStore.currentKey(group.groupId) ?: return false
        // When the room has no cursor this is null.
        val prevEventHash = roomStateStore.cursor(group.groupId)?.lastReceivedSeq
        // The invite is enqueued only through distributeEpochKey, so whether it goes out is
        // decided inside the admin use case. If that call throws, none of the local updates below
        // happen.
        GroupsFastFeedJoinRequestAdminUseCase()
            .acceptJoinRequestWithEpochEvent(
                groupId = group.groupId,
                requestId = request.requestId,
                epochId = currentKey.epochId,
                membershipVersion = currentKey.membershipVersion,
                reason = "member_added",
                keepListDevices = keepListDevices,
                maintainerAddress = myAddress,
                maintainerDeviceId = deviceIdProvider(),
                localEd25519PublicKeyHex = binding.publicKeyHex,
                prevEventHash = prevEventHash,
                eventId = "ge_join_accept_${request.requestId.trim().lowercase(Locale.US)}",
                sentAt = timestamp,
                signEvent = groupAccount0Signer(binding),
                distributeEpochKey = {
                    enqueueDirectPayload(
                        payloadJson = payloadJson,
                        toAddress = targetAddress,
                        timestampMillis = timestamp,
                        deliveryLane = AlneMexOutboxDeliveryLane.PREFER_FAST_GROUP.wireValue,
                        deliveryAttempts = listOf(AlneMexPathAttemptReason.FAST_GROUP_ENQUEUED.wireValue),
                    )
                },
            )
        // The epoch key is stored only after the accept event call has returned.
        roomStateStore.storeEpochKey(group.groupId, currentKey, timestamp)
        // The new member is marked joined before the member list is read below, so the members
        // payload includes them.
        database.groupParticipantDao().upsert(
            GroupParticipantEntity(
                groupId = group.groupId,
                address = targetAddress,
                role = null,
                state = "joined",
                replacedAddress = null,
                updatedAt = timestamp,
            ),
        )
        // The deletion is keyed by group and requester address, not by request id.
        database.groupFastFeedJoinRequestDao().deleteForRequester(group.groupId, targetAddress)

        // Unlike the join ids, this id is random, so every acceptance produces a distinct members
        // event.
        val membersRequestId = "group_members_${UUID.randomUUID()}"
        // Only participants whose state is "joined", in any letter case, are listed; invited or
        // removed rows are left out.
        val members = groupRepository.listParticipants(group.groupId)
            .filter { it.state.equals("joined", ignoreCase = true) }
            .map { it.address }
            .normalizedGroupAddresses()
        val membersPayload = AlneMexGroupPayload.build(
            type = "group_members_v1",
            groupId = group.groupId,
            messageId = membersRequestId,
            name = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(group.groupId, group.name),
            creator = group.createdBy,
            fromAddress = myAddress,
                members = members,
                timestampMillis = timestamp,
                avatarEmoji = group.avatarEmoji,
                avatarImageBase64 = group.avatarImageBase64,
                avatarUpdatedAtMillis = group.avatarUpdatedAtMillis,
                avatarEventId = group.avatarEventId,
            )
        // The members event is recorded locally before it is appended to the fast feed.
        groupRepository.recordOutboundGroupSystemEvent(group, myAddress, membersRequestId, membersPayload, timestamp)
        appendPayloadToFastFeed(
            membersPayload,
            group.groupId,
            membersRequestId,
            "group_members_v2",
            "admin",
            myAddress,
            timestamp,
        )
        // true is only reached after every step above has run; failures past the early checks
        // surface as exceptions, not as false.
        return true
    }
}
