package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedCreateGroupUseCase
import com.alnemex.android.groups.GroupsFastFeedCreateVisibleGroupUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinCodePublishUseCase
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedOutbox
import com.alnemex.android.groups.GroupsFastFeedOutboxWorker
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

class GroupMessagingUseCase(
    appContext: Context,
    private val walletRepository: WalletRepository,
    deviceIdProvider: () -> String,
    deviceTokenProvider: suspend () -> String? = { null },
    signerAvailable: (() -> Boolean)? = null,
    hardwareSignerAvailable: (() -> Boolean)? = null,
    processOwnedSendAuthorityProvider: (() -> ProcessOwnedSendAuthority?)? = null,
    private val encryptOutgoingMessage: suspend (String, String) -> EncryptedMessage,
    private val signOutgoingMessageBody: ((StoredWallet, String) -> String)? = null,
    nowMillis: () -> Long = System::currentTimeMillis
) {
    // Only the application context is kept, so a short-lived context passed in is not retained.
    private val appContext = appContext.applicationContext
    private val database = AlneMexDatabase.get(appContext)
    private val groupRepository = GroupRepository(database)
    private val syncStateRepository = SyncStateRepository(database)
    private val deviceIdProvider = deviceIdProvider
    private val deviceTokenProvider = deviceTokenProvider
    // A null check means the signer counts as available.
    private val signerAvailable = signerAvailable ?: { true }
    private val hardwareSignerAvailable = hardwareSignerAvailable ?: { true }
    // A null provider means there is no process-owned send authority.
    private val processOwnedSendAuthorityProvider = processOwnedSendAuthorityProvider ?: { null }
    private val nowMillis = nowMillis

    suspend fun createGroup(
        name: String,
        participantAddresses: List<String>
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val storedWallet = loadWallet(binding)
        val trimmedName = name.trim()
        // A whitespace-only name is rejected with IllegalArgumentException.
        require(trimmedName.isNotEmpty()) { "Gruppenname fehlt." }
        // No addresses exist yet for a new group, so only the owner is excluded from the
        // candidates.
        val initialParticipants = GroupContactAdmissionPolicy.newCandidateAddresses(
            addresses = participantAddresses,
            ownerAddress = binding.address,
            existingAddresses = emptyList()
        )
        requireConnectedGroupCandidates(initialParticipants)
        val groupsRepository = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(syncStateRepository, database))
        val outbox = GroupsFastFeedOutbox(database)
        val fastFeedCreateUseCase = GroupsFastFeedCreateGroupUseCase(
            outbox = outbox,
            nowMillis = nowMillis
        )
        val fastFeedCreateVisibleUseCase = GroupsFastFeedCreateVisibleGroupUseCase(
            createUseCase = fastFeedCreateUseCase,
            groupsRepository = groupsRepository,
            epochKeyStore = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao()),
            groupRepository = groupRepository
        )
        val deviceId = deviceIdProvider()
        // One signer signs the create, the join-code publish and the registration, all with the
        // same binding.
        val createSignOutgoingBody = groupAccount0Signer(binding)
        val createResult = fastFeedCreateVisibleUseCase.createGroup(
            displayTitle = trimmedName,
            creatorAddress = binding.address,
            creatorDeviceId = deviceId,
            creatorAccount0PublicKey = binding.publicKeyHex,
            deviceToken = runCatching { deviceTokenProvider()?.trim()?.takeIf { it.isNotEmpty() } }.getOrNull(),
            signOutgoingMessageBody = createSignOutgoingBody
        )
        // A failed join-code publish is swallowed so the group is still created; joinCode and
        // shareUrl then come back null.
        val joinCodePublishResult = runCatching {
            // The join code is only published once the creation metadata has a server sequence,
            // because that sequence is passed as latestVisibleServerSeq.
            if (createResult.createResult.appendResult.serverSeq > 0L) {
                GroupsFastFeedJoinCodePublishUseCase(
                    outbox = outbox,
                    nowMillis = nowMillis
                ).publishJoinCode(
                    visibleGroupId = createResult.createResult.groupId,
                    displayTitle = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(
                        groupId = createResult.createResult.groupId,
                        displayTitle = trimmedName
                    ),
                    mode = AlneMexGroupsV2JoinAdmissionMode.OpenLink,
                    inviterAddress = binding.address,
                    inviterDeviceId = deviceId,
                    epochId = createResult.createResult.epochKey.epochId,
                    membershipVersion = createResult.createResult.epochKey.membershipVersion,
                    epochKeyBase64Url = createResult.createResult.epochKey.keyBase64Url,
                    inviterAccount1PublicKeyHex = binding.publicKeyHex,
                    latestVisibleServerSeq = createResult.createResult.appendResult.serverSeq,
                    signOutgoingMessageBody = createSignOutgoingBody
                )
            } else {
                null
            }
        }.getOrNull()
        val publishedJoinCodeState = joinCodePublishResult?.let {
            groupsRepository.storePublishedJoinCode(
                result = it,
                createdAtMillis = createResult.createResult.epochKey.createdAtMillis
            )
        }
        val joinCodePublished = joinCodePublishResult?.appendResult
        val metadataSeqPending = createResult.createResult.appendResult.serverSeq == 0L
        // This is false when no join code was published, since a null serverSeq never equals 0L.
        val joinLinkSeqPending = joinCodePublished?.serverSeq == 0L
        // Without a server sequence yet, let the outbox worker deliver the pending metadata later.
        if (metadataSeqPending || joinLinkSeqPending) {
            appContext?.let {
                GroupsFastFeedOutboxWorker.enqueue(
                    appContext = it,
                    trigger = "group_create_metadata_pending",
                    minEnqueueIntervalMillis = 1L
                )
            }
        }
        // Any outbox work above has already been enqueued when this throws IllegalStateException.
        val group = createResult.visibleGroup
            ?: error("Gruppe konnte nicht lokal angelegt werden.")
        // Registration is attempted here only when the metadata reached the server and creation
        // did not already register the group.
        if (
            createResult.createResult.appendResult.serverSeq > 0L &&
            createResult.createResult.registerResult == null
        ) {
            registerFastFeedGroupIfPossible(
                binding = binding,
                groupId = group.groupId,
                serverSeq = createResult.createResult.appendResult.serverSeq,
                signOutgoingMessageBody = createSignOutgoingBody
            )
        }
        // With no participants, the result carries no outbox messages, and it keeps the wallet
        // loaded at the start and the locally created group.
        val updatedGroupAction = if (participantAddresses.isNotEmpty()) {
            updateParticipants(
                group = group,
                ownerAddress = binding.address,
                participantAddresses = participantAddresses
            )
        } else {
            null
        }
        // Stored join-code state takes precedence, and the raw publish result is used when nothing
        // was stored.
        return EnqueuedGroupAction(
            outboxMessages = updatedGroupAction?.outboxMessages.orEmpty(),
            wallet = updatedGroupAction?.wallet ?: storedWallet,
            group = updatedGroupAction?.group ?: group,
            joinCode = publishedJoinCodeState?.joinCode ?: joinCodePublishResult?.joinCode,
            shareUrl = publishedJoinCodeState?.shareUrl ?: joinCodePublishResult?.shareUrl
        )
    }

}
