/*
 * Runs the group chat actions for the wallet's group account-0 identity: creating groups and join
 * codes, joining and rejoining, sending messages, read receipts and deletions, avatar and
 * membership changes, leaving, declining, and admin handling of fast-feed join requests. Most
 * write paths build a group payload and pass it to appendPayloadToFastFeed. That method encrypts
 * it with the group's current epoch key and commits the local row together with the fast-feed
 * outbox entry. It then drains the outbox and tries to register the device for the group. Leave,
 * decline and member updates fall back to per-recipient direct delivery through group transport
 * conversations when the fast-feed append throws. Nearly every action first resolves the account-0
 * binding, and loadWallet checks that the stored wallet still matches it.
 */
package com.alnemex.android.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.room.withTransaction
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.groups.AlneMexGroupRejoinPolicy
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.groups.GroupsFastFeedClient
import com.alnemex.android.groups.GroupsFastFeedCreateGroupUseCase
import com.alnemex.android.groups.GroupsFastFeedCreateVisibleGroupUseCase
import com.alnemex.android.groups.GroupsFastFeedFeatureFlags
import com.alnemex.android.groups.GroupsFastFeedJoinCodeParser
import com.alnemex.android.groups.GroupsFastFeedJoinCodePublishUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import com.alnemex.android.groups.GroupsFastFeedJoinRequestAdminUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinRequestPolicy
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.groups.GroupsFastFeedJoinUseCase
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedOutbox
import com.alnemex.android.groups.GroupsFastFeedOutboxWorker
import com.alnemex.android.groups.GroupsFastFeedRegisterRequest
import com.alnemex.android.groups.GroupsFastFeedRegistration
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import com.alnemex.android.wallet.WalletRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts only "group_msg_" followed by a lowercase hyphenated UUID; uppercase hex or any extra
 * text fails. sendGroupPayloadPinned rejects any non-null pinned event id that does not match.
 */
internal val acceptedAttachmentGroupEventPattern = Regex(
    "^group_msg_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
)

/**
 * Trims and lowercases each entry, drops blanks and anything starting with "{" or "[", then keeps
 * the first of any duplicates. For example [" Kaspa:AB ", "kaspa:ab", "", "[x]"] becomes
 * ["kaspa:ab"].
 */
internal fun List<String>.normalizedGroupAddresses(): List<String> =
    map { it.trim().lowercase(Locale.US) }
        .filter {
            it.isNotEmpty() && !it.startsWith("{") && !it.startsWith("[")
        }
        .distinctBy { it.lowercase(Locale.US) }

/**
 * Builds a group_invite_v1 payload for one target, carrying the canonical group name and the
 * group's current avatar fields. It is used for new members in updateParticipants and for accepted
 * fast-feed join requests; withEpochDeliveryFields adds the epoch key data afterwards.
 */
internal fun buildDirectGroupInvitePayload(
    group: GroupConversationEntity,
    eventId: String,
    actorAddress: String,
    targetAddress: String,
    participants: List<String>,
    createdAtMillis: Long,
): String = AlneMexGroupPayload.build(
    type = "group_invite_v1",
    groupId = group.groupId,
    eventId = eventId,
    groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(
        candidateGroupId = group.groupId,
        candidateName = group.name,
    ),
    createdBy = group.createdBy,
    actorAddress = actorAddress,
    participants = participants,
    createdAtMillis = createdAtMillis,
    targetAddress = targetAddress,
    avatarEmoji = group.avatarEmoji,
    avatarImageBase64 = group.avatarImageBase64,
    avatarUpdatedAtMillis = group.avatarUpdatedAtMillis,
    avatarEventId = group.avatarEventId,
)

/**
 * Collects the target message ids of read receipts that this user has sent
 * into the group.
 */
fun groupReadReceiptTargetsSentBySelf(
    messages: List<GroupMessageEntity>,
    selfAddress: String,
): Set<String> {
    // A blank self address returns an empty set straight away through the non-local return in
    // ifEmpty.
    val self = selfAddress.trim().lowercase(Locale.US).ifEmpty { return emptySet() }
    return messages.mapNotNull { message ->
        if (message.senderAddress.trim().lowercase(Locale.US) != self) return@mapNotNull null
        // Unparseable payloads are skipped, so one bad row does not fail the whole scan.
        val payload = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
            ?: return@mapNotNull null
        // Any type containing "receipt" is a candidate, but only seen_receipt_v1 counts as read by
        // type alone. Other receipt types need a read, seen or opened state in the raw JSON. A
        // receipt with state "delivered" is therefore excluded.
        val type = payload.type?.trim()?.lowercase(Locale.US)
        if (
            type != null &&
            (type == "seen_receipt_v1" ||
                type.contains("receipt")) &&
            groupReceiptIsRead(message.payload, type)
        ) {
            // A null normalized target is dropped by mapNotNull.
            AlneMexReadReceiptPayload.normalizedTargetTxId(payload.targetTxId)
        } else {
            null
        }
    }.toSet()
}

/**
 * Returns the id a read receipt should point at, preferring txId over groupMessageId. It returns
 * null for system messages, non-inbound messages, messages from the user's own address, and
 * internal, indexer or push payload types.
 */
fun groupReadReceiptTarget(
    message: GroupMessageEntity,
    selfAddress: String,
): String? {
    if (message.isSystem) return null
    // Direction is compared after trimming and ignoring case; anything other than "inbound" gets
    // no receipt.
    if (!message.direction.trim().equals("inbound", ignoreCase = true)) return null
    if (
        message.senderAddress.trim().lowercase(Locale.US) ==
            selfAddress.trim().lowercase(Locale.US)
    ) {
        return null
    }
    val payloadType = message.payloadType.trim().lowercase(Locale.US)
    if (
        payloadType.startsWith("alnemex/internal-") ||
        payloadType.startsWith("alnemex/indexer-") ||
        payloadType.startsWith("alnemex/push-")
    ) {
        return null
    }
    // A parse failure does not block a receipt; only a payload that parses and is internal does.
    // The return inside let exits the whole function.
    runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()?.let { parsed ->
        if (parsed.isInternal) return null
    }
    return AlneMexReadReceiptPayload.normalizedTargetTxId(message.txId)
        ?: AlneMexReadReceiptPayload.normalizedTargetTxId(message.groupMessageId)
}

/**
 * The state is read from "state", then "receiptState", then "receipt_state"; the first non-blank
 * value wins. Malformed JSON gives false. Example: {"state":"","receiptState":"Seen"} yields
 * "seen", so the result is true.
 */
private fun groupReceiptIsRead(rawPayload: String, type: String): Boolean {
    if (type == "seen_receipt_v1") return true
    val json = runCatching { JSONObject(rawPayload) }.getOrNull() ?: return false
    val state = json.optString("state").trim().ifBlank {
        json.optString("receiptState").trim()
    }.ifBlank {
        json.optString("receipt_state").trim()
    }.lowercase(Locale.US)
    return state == "read" || state == "seen" || state == "opened"
}

/**
 * Uses the same txId-then-groupMessageId order as groupReadReceiptTarget, so a delete and a read
 * receipt for one message name the same id.
 */
fun groupMessageDeleteTarget(message: GroupMessageEntity): String? =
    AlneMexReadReceiptPayload.normalizedTargetTxId(message.txId)
        ?: AlneMexReadReceiptPayload.normalizedTargetTxId(message.groupMessageId)

/**
 * Time and device identity are injectable through nowMillis, deviceIdProvider and
 * deviceTokenProvider. Every worker scheduling call is guarded by appContext?.let, so a null
 * context skips scheduling. A null fastTextSendUseCase makes sendInviteViaFast return false.
 */
@OptIn(ExperimentalEncodingApi::class)
class GroupMessagingUseCase(
    private val walletRepository: WalletRepository,
    internal val database: AlneMexDatabase,
    internal val groupRepository: GroupRepository,
    private val syncStateRepository: SyncStateRepository,
    internal val conversationRepository: ConversationRepository,
    internal val chatSendUseCase: ChatSendUseCase,
    private val fastTextSendUseCase: FastTextSendUseCase? = null,
    private val contactPreferencesStore: ContactChatPreferencesStore,
    private val appContext: Context? = null,
    private val deviceIdProvider: () -> String = { "android:unknown" },
    private val deviceTokenProvider: suspend () -> String = suspend { "android:unknown" },
    internal val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * Holds the same text as the literal prefix that groupTransportConversationId writes into
         * each transport conversation id.
         */
        const val groupTransportConversationPrefix = "group_transport_"
    }

    // Creates the group through the fast feed first. If the metadata append got a server sequence,
    // it publishes an open-link join code. It then schedules outbox work for anything
    // unacknowledged, registers the device, and finally invites the requested participants through
    // updateParticipants.
    internal suspend fun createGroup(
        name: String,
        participantAddresses: List<String>
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val storedWallet = loadWallet(binding)
        val trimmedName = name.trim()
        require(trimmedName.isNotEmpty()) { "Gruppenname fehlt." }
        // With no existing addresses, every requested address except the owner becomes a
        // candidate.
        val initialParticipants = GroupContactAdmissionPolicy.newCandidateAddresses(
            addresses = participantAddresses,
            ownerAddress = binding.address,
            existingAddresses = emptyList()
        )
        // This check runs before the fast-feed create call, so an unconnected contact aborts the
        // action before the group is created.
        requireConnectedGroupCandidates(initialParticipants)
        val groupsRepository = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(syncStateRepository, database))
        val outbox = GroupsFastFeedOutbox(database)
        val fastFeedCreateUseCase = GroupsFastFeedCreateGroupUseCase(
            outbox = outbox,
            nowMillis = nowMillis
        )
        val fastFeedCreateVisibleUseCase = GroupsFastFeedCreateVisibleGroupUseCase(
            createUseCase = fastFeedCreateUseCase,
            localRepository = groupsRepository,
            epochKeyStore = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao()),
            groupRepository = groupRepository
        )
        val deviceId = deviceIdProvider()
        // One signer serves creation, join code publication and device registration.
        val createSignOutgoingBody = groupAccount0Signer(binding)
        val createResult = fastFeedCreateVisibleUseCase.createGroup(
            title = trimmedName,
            ownerWallet = binding.address,
            senderDeviceId = deviceId,
            publicKeyHint = binding.publicKeyHex,
            deviceToken = runCatching { deviceTokenProvider().trim().takeIf { it.isNotEmpty() } }.getOrNull(),
            signer = createSignOutgoingBody
        )
        // The join code is published only when the create append has a positive server sequence.
        // Any failure collapses to null, so the group is still created, just without a join code.
        val joinCodePublishResult = runCatching {
            if (createResult.createResult.appendResult.serverSeq > 0L) {
                GroupsFastFeedJoinCodePublishUseCase(
                    outbox = outbox,
                    nowMillis = nowMillis
                ).publishJoinCode(
                    groupId = createResult.createResult.groupId,
                    titleHint = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(
                        candidateGroupId = createResult.createResult.groupId,
                        candidateName = trimmedName
                    ),
                    mode = AlneMexGroupsV2JoinAdmissionMode.OpenLink,
                    ownerWallet = binding.address,
                    senderDeviceId = deviceId,
                    epochId = createResult.createResult.epochKey.epochId,
                    membershipVersion = createResult.createResult.epochKey.membershipVersion,
                    epochKeyBase64Url = createResult.createResult.epochKey.keyBase64Url,
                    publicKeyHint = binding.publicKeyHex,
                    clientLastKnownSeq = createResult.createResult.appendResult.serverSeq,
                    signer = createSignOutgoingBody
                )
            } else {
                null
            }
        }.getOrNull()
        // The stored join code state is stamped with the epoch key's creation time, not the
        // current clock.
        val publishedJoinCodeState = joinCodePublishResult?.let {
            groupsRepository.storePublishedJoinCode(
                result = it,
                nowMillis = createResult.createResult.epochKey.createdAtMillis
            )
        }
        val joinCodePublished = joinCodePublishResult?.appendResult
        val metadataSeqPending = createResult.createResult.appendResult.serverSeq == 0L
        // When no join code was published, this is null == 0L, which is false, so only a real zero
        // sequence counts as pending.
        val joinLinkSeqPending = joinCodePublished?.serverSeq == 0L
        // Without a server sequence yet, let the outbox worker deliver the pending metadata later.
        if (metadataSeqPending || joinLinkSeqPending) {
            appContext?.let {
                GroupsFastFeedOutboxWorker.enqueue(
                    context = it,
                    reason = "group_create_metadata_pending",
                    initialDelaySeconds = 1L
                )
            }
        }
        val group = createResult.visibleGroup
            ?: error("Gruppe konnte nicht lokal angelegt werden.")
        // Registration is attempted here only when the server acknowledged the create append and
        // the create step returned no registration result.
        if (
            createResult.createResult.appendResult.serverSeq > 0L &&
            createResult.createResult.registerResult == null
        ) {
            registerFastFeedGroupIfPossible(
                groupIdentity = binding,
                groupId = group.groupId,
                lastReceivedSeq = createResult.createResult.appendResult.serverSeq,
                signer = createSignOutgoingBody
            )
        }
        // The raw participantAddresses are passed, not initialParticipants; updateParticipants
        // normalizes them again, adds the sender and sends the invites.
        val updatedGroupAction = if (participantAddresses.isNotEmpty()) {
            updateParticipants(
                group = group,
                ownerAddress = binding.address,
                participantAddresses = participantAddresses
            )
        } else {
            null
        }
        // The join code and share URL prefer the persisted room state and fall back to the raw
        // publish result; both are null when nothing was published.
        return EnqueuedGroupAction(
            outboxMessages = updatedGroupAction?.outboxMessages.orEmpty(),
            wallet = updatedGroupAction?.wallet ?: storedWallet,
            group = updatedGroupAction?.group ?: group,
            joinCode = publishedJoinCodeState?.joinCode ?: joinCodePublishResult?.joinCode,
            shareUrl = publishedJoinCodeState?.shareUrl ?: joinCodePublishResult?.shareUrl
        )
    }

    // Resolves the join code into a preview for the account-0 wallet and device. It then rejects
    // codes for groups this wallet creates or administers, so the caller never receives a preview
    // for its own group.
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
            // Throws IllegalStateException with the message "own_group".
            error("own_group")
        }
        return preview
    }

    // Reads only local room state. A non-blank share URL wins over a non-blank join code, and the
    // result is null when neither is stored or no state exists.
    suspend fun groupInviteLink(groupId: String): String? {
        val roomState = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(syncStateRepository, database)
        ).localGroupState(groupId)
        roomState?.shareUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return roomState?.joinCode?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Republishes the group's existing join code under a new admission mode. It reuses the stored
    // joinCodeId and epoch fields, and only the group owner may do this.
    internal suspend fun publishGroupInviteMode(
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
        // The owner is the group's createdBy when it is non-blank, otherwise the owner wallet from
        // the fast-feed room state; it is compared with the binding address ignoring case.
        val localOwnerWallet = group.createdBy?.takeIf { it.isNotBlank() } ?: roomState.ownerWallet
        require(localOwnerWallet.equals(binding.address, ignoreCase = true)) {
            "Nur der Gruppenadministrator kann den Einladungscode aendern."
        }
        val outbox = GroupsFastFeedOutbox(database)
        val epochKeyStore = AlneMexGroupsV2EpochKeyStore(
            syncStateRepository,
            database.groupV2EpochKeyDao()
        )
        // A missing current key is passed on as a null epochKeyBase64Url rather than failing here.
        val epochKey = epochKeyStore.currentKey(group.groupId)
        val signer = groupAccount0Signer(binding)
        val publishResult = GroupsFastFeedJoinCodePublishUseCase(
            outbox = outbox,
            nowMillis = nowMillis
        ).publishJoinCode(
            groupId = group.groupId,
            joinCodeId = roomState.joinCodeId,
            titleHint = AlneMexSupportGroupPresentationPolicy.displayTitle(
                candidateGroupId = group.groupId,
                persistedTitle = group.name,
                fallbackTitle = roomState.title
            ),
            mode = mode,
            ownerWallet = binding.address,
            senderDeviceId = deviceIdProvider(),
            epochId = roomState.epochId,
            membershipVersion = roomState.membershipVersion,
            epochKeyBase64Url = epochKey?.keyBase64Url,
            publicKeyHint = binding.publicKeyHex,
            clientLastKnownSeq = null,
            signer = signer
        )
        // If the store returns null, the returned join code and URL come straight from the publish
        // result.
        val persistedRoomState = localRepository.storePublishedJoinCode(publishResult)
        // Not yet acknowledged by the server: let the outbox worker retry the append.
        if (publishResult.appendResult.serverSeq == 0L) {
            appContext?.let {
                GroupsFastFeedOutboxWorker.enqueue(it, reason = "group_invite_mode_pending", initialDelaySeconds = 1L)
            }
        }
        return EnqueuedGroupAction(
            outboxMessages = emptyList(),
            wallet = wallet,
            group = group,
            joinCode = persistedRoomState?.joinCode ?: publishResult.joinCode,
            shareUrl = persistedRoomState?.shareUrl ?: publishResult.shareUrl
        )
    }

    internal suspend fun requestGroupJoin(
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
        val sign = groupAccount0Signer(account0)
        val groupsV2EpochKeyStore = AlneMexGroupsV2EpochKeyStore(
            syncStateRepository = syncStateRepository,
            epochKeyDao = database.groupV2EpochKeyDao(),
        )
        // A non-blank ingress operation id is reused; otherwise the policy creates a new one.
        val requestId = ingressOperationId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { { it } }
            ?: GroupsFastFeedJoinRequestPolicy::newRequestId
        val joinUseCase = GroupsFastFeedJoinUseCase(
            localRepository = localRepository,
            groupRepository = groupRepository,
            epochKeyStore = groupsV2EpochKeyStore,
            nowMillis = nowMillis,
            requestIdProvider = requestId,
        )
        // The trailing lambda re-checks the raw input so that a join to a group this account
        // already owns or administers is blocked.
        val result = joinUseCase.requestJoinAndMaterialize(
            input = input,
            wallet = account0.address,
            deviceId = deviceIdProvider(),
            publicKeyHint = account0.publicKeyHex,
            signer = sign,
        ) { _, joinPreview ->
            if (isOwnManagedGroupJoinTarget(input, joinPreview, account0.address)) error("own_group")
        }
        // The device is registered and a push refresh queued only when the join produced a visible
        // group, registering with lastSeq 0. Otherwise the action carries a null group.
        val visibleGroup = result.visibleGroup
        if (visibleGroup != null) {
            registerFastFeedGroupIfPossible(
                groupIdentity = account0,
                groupId = visibleGroup.groupId,
                lastReceivedSeq = 0L,
                signer = sign,
            )
            appContext?.let {
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context = it,
                    reason = "group_join_visible",
                )
            }
        }
        // No direct outbox messages are produced by a join.
        return EnqueuedGroupAction(emptyList(), wallet, result.visibleGroup)
    }

    // The wallet counts as managing the group when the join code descriptor names it as creator,
    // the local group's createdBy matches, or its local participant role is owner or admin.
    // AlneMexGroupRejoinPolicy then decides, using the local participant state, whether that
    // blocks the join. An empty wallet never blocks.
    internal suspend fun isOwnManagedGroupJoinTarget(
        input: String,
        preview: GroupsFastFeedJoinPreview,
        walletAddress: String,
    ): Boolean {
        val normalizedWallet = walletAddress.trim().lowercase(Locale.US)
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
        // Both local lookups use the preview's group id, not anything parsed from the raw input.
        val localGroup = groupRepository.getGroup(preview.groupId)
        val localParticipant = groupRepository.participantForAddress(preview.groupId, normalizedWallet)
        val ownerOrAdmin = descriptorCreator == normalizedWallet ||
            localGroup?.createdBy?.trim()?.equals(normalizedWallet, ignoreCase = true) == true ||
            localParticipant?.role?.trim()?.let { role ->
                role.equals("owner", ignoreCase = true) || role.equals("admin", ignoreCase = true)
            } == true
        return AlneMexGroupRejoinPolicy.shouldBlockOwnManagedJoin(
            isManagedByWallet = ownerOrAdmin,
            participantState = localParticipant?.state,
        )
    }

    internal suspend fun sendGroupMessage(
        groupId: String,
        senderAddress: String,
        message: String,
    ): EnqueuedGroupAction {
        return sendGroupPayload(groupId, senderAddress, message)
    }

    // Plain send path: no pinned process owner, no-op callbacks and no local media postimage. A
    // non-null stableEventId must come with a positive stableCreatedAtMillis or the pinned send
    // rejects it.
    internal suspend fun sendGroupPayload(
        groupId: String,
        senderAddress: String,
        payload: String,
        stableEventId: String? = null,
        stableCreatedAtMillis: Long? = null,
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
            null,
        )
    }

    // The event id and creation time are required here, so the media post goes out with a fixed
    // idempotency pair.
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

    // Passes the expected process owner and both callbacks through unchanged, so the
    // accepted-attachment flow runs its steps at the points pinnedSend chooses.
    internal suspend fun sendAcceptedAttachmentGroupPayload(
        groupId: String,
        senderAddress: String,
        payload: String,
        stableEventId: String,
        stableCreatedAtMillis: Long,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        onPinnedBeforePublish: suspend () -> Unit,
        onPinnedLocalCommit: suspend (String) -> Unit,
        localMediaPostimage: TimelineLocalMediaPostimage?,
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

    /**
     * Sendet eine Nachricht an eine Gruppe. Ist der Absender nicht beigetreten, darf aber wieder
     * beitreten, laeuft der Versand ueber die Peer-Operationen der beigetretenen Teilnehmer.
     * Danach wird der Fast-Feed geleert.
     */
    private suspend fun sendGroupPayloadPinned(
        groupIdRaw: String,
        senderAddressRaw: String,
        payloadRaw: String,
        acceptedAttachmentGroupEventId: String?,
        acceptedAttachmentGroupCreatedAtMillis: Long?,
        expectedProcessOwner: ProcessOwnedSendExpectedOwner?,
        onPinnedBeforePublish: suspend () -> Unit,
        onPinnedLocalCommit: suspend (String) -> Unit,
        localMediaPostimage: TimelineLocalMediaPostimage?,
    ): EnqueuedGroupAction {
        // The three checks enforce one rule: the pinned event id and creation time are either both
        // absent, or both present with a positive time and an id matching
        // acceptedAttachmentGroupEventPattern. An id given with a null time fails the third check.
        require(
            acceptedAttachmentGroupCreatedAtMillis == null ||
                acceptedAttachmentGroupCreatedAtMillis > 0L,
        ) { "accepted_attachment_group_created_at" }
        require(
            acceptedAttachmentGroupEventId == null ||
                acceptedAttachmentGroupEventId.matches(acceptedAttachmentGroupEventPattern),
        ) { "accepted_attachment_group_event_id" }
        require(
            (acceptedAttachmentGroupEventId == null) ==
                (acceptedAttachmentGroupCreatedAtMillis == null),
        ) { "accepted_attachment_group_idempotency_pair" }
        val groupIdentity = requireGroupAccount0Binding()
        // Only the account-0 address of the current binding may send; requireAccount0Address
        // decides what it accepts.
        val senderAddress = requireGroupAccount0Sender(senderAddressRaw, groupIdentity)
        val payloadText = payloadRaw.trim()
        require(payloadText.isNotEmpty()) { "Nachricht fehlt." }
        val group = groupRepository.getGroup(groupIdRaw) ?: error("Gruppe fehlt.")
        // Joined membership is checked ignoring case, so a differently cased stored address still
        // counts as joined.
        val joinedParticipants =
            groupRepository.listJoinedParticipantAddresses(groupIdRaw)
        val alreadyJoined = joinedParticipants.any { it.equals(senderAddress, ignoreCase = true) }
        // null: kein Wiederbeitritt (schon beigetreten oder nicht erlaubt)
        val rejoinTargets: List<String>? =
            if (alreadyJoined || !canRejoinGroupForSend(group, senderAddress)) {
                null
            } else {
                (
                    groupRepository.listParticipants(groupIdRaw)
                        .asSequence()
                        .filter { it.state.equals("joined", ignoreCase = true) }
                        .map { it.address }
                        .toList()
                        .filterNot { it.equals(senderAddress, ignoreCase = true) }
                ).normalizedGroupAddresses()
            }
        // Wrapping the send in a lambda lets the same call run either directly or inside the peer
        // operations of the rejoin targets.
        val sendPinned: suspend () -> EnqueuedGroupAction = {
            pinnedSend(
                groupIdentity = groupIdentity,
                expectedOwner = expectedProcessOwner,
                groupId = groupIdRaw,
                rejoinRecipients = rejoinTargets,
                account0Sender = senderAddress,
                stableCreatedAtMillis = acceptedAttachmentGroupCreatedAtMillis,
                stableEventId = acceptedAttachmentGroupEventId,
                trimmed = payloadText,
                onPinnedBeforePublish = onPinnedBeforePublish,
                localMediaPostimage = localMediaPostimage,
                onPinnedLocalCommit = onPinnedLocalCommit,
            )
        }
        // Null and empty both mean a direct send; only a non-empty target list is sent under those
        // peers' operations.
        val enqueued: EnqueuedGroupAction =
            if (rejoinTargets.isNullOrEmpty()) {
                sendPinned()
            } else {
                DirectChatPeerAuthorityRuntime.withPeerOperations(
                    peerAddresses = rejoinTargets,
                    block = sendPinned,
                )
            }
        // The forced push refresh follows any rejoin attempt, even one with no other joined
        // members, because only null skips it.
        if (rejoinTargets != null) {
            appContext?.let { context ->
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context = context,
                    reason = "group_rejoin",
                    force = true,
                )
            }
        }
        // The drain runs after the pinned send has returned, so failures there are handled inside
        // it instead of undoing the send.
        drainFastFeedAfterPinnedMessageCommit(groupIdentity, groupIdRaw)
        return enqueued
    }

    // Only the creator or an owner or admin may change the avatar. The image is encoded before any
    // event is built, and the member update event is appended to the fast feed with the local
    // ingest as its commit step. The returned group is read back after that commit.
    internal suspend fun updateGroupAvatar(
        groupId: String,
        avatarEmoji: String?,
        avatarImagePath: String?,
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val wallet = loadWallet(binding)
        val group = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
        val sender = binding.address
        val participants = groupRepository.listParticipants(group.groupId)
        // The caller's role comes from the participant row whose address matches the binding
        // address ignoring case.
        val role =
            participants.firstOrNull { it.address.equals(sender, true) }
                ?.role
                ?.trim()
                ?.lowercase(Locale.US)
        // A null createdBy compares unequal, so such groups depend on the participant role alone.
        val isOwnerOrAdmin =
            group.createdBy?.trim().equals(sender, true) ||
                role == "owner" ||
                role == "admin"
        require(isOwnerOrAdmin) { "Nur Gruppenadministratoren koennen das Gruppenbild aendern." }
        val imageBase64 = groupAvatarImageBase64(avatarImagePath)
        // The new avatar timestamp must be later than the stored one.
        val now = nowMillis()
        // Example: a stored time of 5000 with a clock of 4000 gives 5001; a clock of 9000 gives
        // 9000. Long.MAX_VALUE is kept as is, because adding one would overflow.
        val timestamp =
            group.avatarUpdatedAtMillis?.let { previous ->
                if (previous == Long.MAX_VALUE) previous else max(now, previous + 1L)
            } ?: now
        // The same random id is the event id, the avatar event id and the txId of the local
        // ingest.
        val eventId = "group_avatar_${UUID.randomUUID()}"
        val payloadJson =
            AlneMexGroupPayload.build(
                type = "group_member_update_v1",
                groupId = group.groupId,
                eventId = eventId,
                groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(group.groupId, group.name),
                createdBy = group.createdBy,
                actorAddress = sender,
                participants = emptyList(),
                createdAtMillis = timestamp,
                avatarEmoji = avatarEmoji?.trim()?.takeIf { it.isNotEmpty() },
                avatarImageBase64 = imageBase64,
                avatarUpdatedAtMillis = timestamp,
                avatarEventId = eventId,
            )
        // Parsing the built payload back gives the event object for the local ingest; a null
        // result aborts before anything is appended.
        val event = AlneMexGroupPayload.parseOrNull(payloadJson) ?: error("Gruppenbild ist ungueltig.")
        // The avatar event is stored locally in the same step that queues it for the fast feed.
        appendPayloadToFastFeed(
            payload = payloadJson,
            groupId = group.groupId,
            eventId = eventId,
            eventType = "group_members_v2",
            bodyKind = "admin",
            senderAddress = sender,
            createdAtMillis = timestamp,
            serverVisibleMemberUpdates = null,
        ) {
            // This runs inside appendPayloadToFastFeed's commit step. If the check throws, no
            // outbox entry is queued, and in the Room transaction path the ingest is rolled back.
            val inserted = groupRepository.ingestEvent(
                event = event,
                walletAddress = sender,
                senderAddress = sender,
                txId = eventId,
                createdAtMillis = timestamp,
            )
            check(inserted) { "Gruppenbild konnte nicht gespeichert werden." }
        }
        return EnqueuedGroupAction(
            outboxMessages = emptyList(),
            wallet = wallet,
            group = groupRepository.getGroup(group.groupId),
        )
    }

    // A null or blank path means no image. A JPEG data URL is decoded from its base64 part, and
    // anything else is read as a file path. The result is a no-wrap base64 JPEG of at most 65536
    // bytes.
    private fun groupAvatarImageBase64(rawPath: String?): String? {
        val source = rawPath?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val bytes =
            if (source.startsWith("data:image/jpeg;base64,")) {
                Base64.decode(source.removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
            } else {
                val file = File(source).takeIf { it.isFile && it.canRead() }
                file?.readBytes() ?: error("Bild konnte nicht gelesen werden.")
            }
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Bild konnte nicht gelesen werden.")
        // Tries smaller edge lengths and lower JPEG qualities until the image fits into 64 KiB.
        val sizes = listOf(256, 192, 160, 128)
        val qualities = listOf(78, 65, 52, 40)
        // All four qualities are tried at one edge size before shrinking further. The scale never
        // exceeds 1, so small images keep their size. Example: 1024x512 at edge 256 gives scale
        // 0.25 and 256x128.
        sizes.forEach { edge ->
            val scale = minOf(1f, edge.toFloat() / max(original.width, original.height).coerceAtLeast(1))
            val width = (original.width * scale).toInt().coerceAtLeast(1)
            val height = (original.height * scale).toInt().coerceAtLeast(1)
            val scaled =
                if (width == original.width && height == original.height) {
                    original
                } else {
                    Bitmap.createScaledBitmap(original, width, height, true)
                }
            qualities.forEach { quality ->
                val out =
                    ByteArrayOutputStream().use { stream ->
                        scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                        stream.toByteArray()
                    }
                // The first non-empty result within 64 KiB wins, and both bitmaps are recycled
                // before returning.
                if (out.isNotEmpty() && out.size <= 64 * 1024) {
                    if (scaled !== original) scaled.recycle()
                    original.recycle()
                    return Base64.encodeToString(out, Base64.NO_WRAP)
                }
            }
            if (scaled !== original) scaled.recycle()
        }
        original.recycle()
        // Reached only when even 128 pixels at quality 40 exceeds the limit.
        error("Gruppenbild ist zu gross.")
    }

    // Sends read receipts for at most the last five visible messages and returns how many sends
    // succeeded. Targets already receipted by this user among the latest 2000 stored messages are
    // skipped, as are repeats within the batch. Example: of five messages, two already receipted
    // and one outbound, at most two receipts go out.
    suspend fun sendGroupReadReceiptsForVisibleMessages(
        groupId: String,
        senderAddress: String,
        visibleMessages: List<GroupMessageEntity>,
    ): Int {
        val sender = requireGroupAccount0Sender(
            senderAddress = senderAddress,
            binding = requireGroupAccount0Binding(),
        )
        val alreadySentTargets =
            groupReadReceiptTargetsSentBySelf(
                groupRepository.observeMessages(groupId = groupId, limit = 2000).first(),
                sender,
            ).toMutableSet()
        // The target is added to the set before sending, so a failed send is not retried within
        // the same call.
        return visibleMessages.takeLast(5).count { message ->
            val target = groupReadReceiptTarget(message, sender) ?: return@count false
            if (!alreadySentTargets.add(target)) return@count false
            val receiptPayload = runCatching {
                AlneMexReadReceiptPayload.build(
                    messageId = target,
                    state = AlneMexReadReceiptState.Read,
                )
            }.getOrNull() ?: return@count false
            // Each receipt goes through the full send path, including its fast-feed drain, and a
            // failure only makes that message count as false.
            runCatching {
                sendGroupPayload(
                    groupId = groupId,
                    senderAddress = sender,
                    payload = receiptPayload,
                )
            }.isSuccess
        }
    }

    // Sends a delete-for-everyone payload for one of the user's own messages. The message needs a
    // referenceable id, outbound direction and no system flag, and must be at most 24 hours old.
    // Internal payloads are refused.
    internal suspend fun sendGroupDeleteForEveryone(
        groupId: String,
        senderAddress: String,
        message: GroupMessageEntity
    ): EnqueuedGroupAction {
        val groupIdentity = requireGroupAccount0Binding()
        val normalizedSender = requireGroupAccount0Sender(senderAddress, groupIdentity)
        // The target id is resolved before the other checks, so an unreferenceable message fails
        // with that message first.
        val targetMessageId = groupMessageDeleteTarget(message)
            ?: throw IllegalArgumentException("Nachricht ist lokal noch nicht referenzierbar.")

        if (!message.direction.trim().equals("outbound", ignoreCase = true)) {
            throw IllegalArgumentException("Nur eigene Nachrichten koennen fuer alle geloescht werden.")
        }
        if (message.isSystem) {
            throw IllegalArgumentException("Systemnachrichten koennen nicht geloescht werden.")
        }
        // The window is 86,400,000 ms. A message created 25 hours ago is refused; one with a
        // future timestamp gives a negative difference and passes.
        if (nowMillis() - message.createdAtMillis > 24L * 60L * 60L * 1000L) {
            throw IllegalArgumentException("Loeschen fuer alle ist nur innerhalb von 24 Stunden moeglich.")
        }

        val messageType = message.payloadType.trim().lowercase(Locale.US)
        if (messageType.startsWith("alnemex/internal-")) {
            throw IllegalArgumentException("Interne Gruppennachrichten werden nicht geloescht.")
        }

        val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
        if (parsed?.isInternal == true) {
            throw IllegalArgumentException("Interne Gruppennachrichten werden nicht geloescht.")
        }

        // The delete goes out through the normal group payload path, so it is encrypted and
        // drained like any message.
        val deletePayload = AlneMexChatPayload.buildDeletePayload(targetMessageId)
        return sendGroupPayload(
            groupId = groupId,
            senderAddress = normalizedSender,
            payload = deletePayload
        )
    }

    // Accepts an invite by rejoining. The recipients are the other joined members, normalized the
    // same way acceptInviteUnderAuthority recomputes them. The rejoin runs under those peers'
    // operations when there are any; afterwards a forced push refresh is queued and the fast feed
    // drained.
    internal suspend fun acceptInvite(
        groupId: String,
        walletAddress: String
    ): EnqueuedGroupAction {
        val groupIdentity = requireGroupAccount0Binding()
        val account0Wallet = requireGroupAccount0Sender(walletAddress, groupIdentity)
        // Only checks that the group exists; the entity itself is not used further.
        groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
        val allMembers = groupRepository.listParticipants(groupId)
            .filter { it.state.equals("joined", true) }
            .map { it.address }
        val recipients = (
            allMembers.filter { !it.equals(account0Wallet, ignoreCase = true) }
        ).normalizedGroupAddresses()
        // Runs the rejoin while holding the pinned send authority of the group identity.
        val action: suspend () -> EnqueuedGroupAction = {
            acceptPinnedInvite(this, groupIdentity, groupId, account0Wallet, recipients)
        }
        val out = if (recipients.isEmpty()) {
            action()
        } else {
            DirectChatPeerAuthorityRuntime.withPeerOperations(peerAddresses = recipients, block = action)
        }
        appContext?.let {
            AlneMexPushRegistrationRefreshWorker.enqueue(
                context = it,
                reason = "group_rejoin",
                force = true
            )
        }
        drainFastFeedAfterPinnedMessageCommit(
            groupIdentity = groupIdentity,
            groupId = groupId
        )
        return out
    }

        // Prepares and commits the rejoin under a held send authority. Membership is re-read
        // inside the authority and must equal expectedRecipients exactly. The join event is then
        // appended with the frozen identity and the network drain deferred, and the commit step
        // must set the rejoined group.
        internal suspend fun acceptInviteUnderAuthority(
        groupId: String,
        account0Wallet: String,
        groupIdentity: WalletGroupAccount0Binding,
        sendAuthority: ProcessOwnedSendAuthority,
        expectedRecipients: List<String>
    ): EnqueuedGroupAction {
        // Fails when the wallet's group binding moved to another route since the caller captured
        // groupIdentity.
        if (requireGroupAccount0Binding().route != groupIdentity.route) {
            throw IllegalStateException("group_account0_binding_changed")
        }
        val now = nowMillis()
        val acceptedMessageId = "group_join_${UUID.randomUUID()}"
        val prepared = sendAuthority.mutate("group_accept_prepare") {
            val currentGroup = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
            val actualRecipients = (
                groupRepository.listParticipants(currentGroup.groupId)
                    .filter { it.state.equals("joined", ignoreCase = true) }
                    .map { it.address }
                    .filter { !it.equals(account0Wallet, ignoreCase = true) }
            ).normalizedGroupAddresses()
            // List equality is order-sensitive, and both lists come from the same
            // filter-and-normalize pipeline, so any membership change between the two reads aborts
            // the rejoin.
            if (actualRecipients != expectedRecipients) {
                throw IllegalStateException("group_rejoin_recipients_changed")
            }
            val payload = AlneMexGroupPayload.build(
                type = "group_join_v1",
                groupId = currentGroup.groupId,
                eventId = acceptedMessageId,
                groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(currentGroup.groupId, currentGroup.name),
                createdBy = currentGroup.createdBy,
                actorAddress = account0Wallet,
                participants = (actualRecipients + account0Wallet).normalizedGroupAddresses(),
                createdAtMillis = now
            )
            currentGroup to payload
        }
        val (currentGroup, payload) = prepared
        // A mutable holder that the commit lambda fills with the rejoined group; an empty holder
        // afterwards means the commit produced nothing.
        val committedGroup = Ref.ObjectRef<GroupConversationEntity?>()
        val memberList = JSONArray()
            .put(JSONObject().put("wallet", account0Wallet).put("state", "joined"))
        // deferNetworkDrain is true, so this returns right after the local commit; acceptInvite
        // drains the fast feed once its action has finished.
        appendPayloadToFastFeed(
            payload,
            currentGroup.groupId,
            acceptedMessageId,
            "group_join_v2",
            "admin",
            account0Wallet,
            now,
            memberList,
            groupIdentity,
            sendAuthority,
            true
        ) {
            commitRejoinedGroup(
                this@GroupMessagingUseCase,
                groupId,
                expectedRecipients,
                account0Wallet,
                now,
                acceptedMessageId,
                prepared,
                committedGroup,
            )
        }
        val rejoinedGroup = committedGroup.element ?: error("group_rejoin_commit_missing")
        return EnqueuedGroupAction(emptyList(), loadWallet(groupIdentity), rejoinedGroup)
    }

    // Admits one requester through an epoch event. The event carries a direct-fast key-wrap entry
    // for the requester's device, and the invite with epoch fields is delivered through
    // deliverEpochPayload. It then stores the key, marks the requester joined, clears their cached
    // requests and announces the new member list. It returns false for blank addresses or a
    // missing epoch key.
    suspend fun acceptFastFeedJoinRequest(
        group: GroupConversationEntity,
        request: GroupsFastFeedJoinRequestSummary,
    ): Boolean {
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        val binding = requireGroupAccount0Binding()
        val myAddress = binding.address
        val targetAddress = request.requesterWallet.trim().lowercase(Locale.US)
        if (myAddress.isEmpty() || targetAddress.isEmpty()) return false
        val timestamp = nowMillis()
        // The ids derive from the request id, so one request always maps to the same ids. Request
        // "AB12" gives group_join_accept_ab12 here and ge_join_accept_ab12 for the epoch event.
        val deliveryId = "group_join_accept_${request.requestId.trim().lowercase(Locale.US)}"
        val inviteGroup = group
        val inviteMembers = listOf(targetAddress)
        val basePayload = buildDirectGroupInvitePayload(
            group = inviteGroup,
            eventId = deliveryId,
            actorAddress = myAddress,
            targetAddress = targetAddress,
            participants = inviteMembers,
            createdAtMillis = timestamp,
        )
        // Adds the current epoch fields, the target, the admission request id and autoJoin=true.
        // It is built before the key check below, which still returns false if no key exists.
        val payloadJson = withEpochDeliveryFields(basePayload, group.groupId, targetAddress, request.requestId, autoJoin = true)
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
        // Returns false before any remote call when the group has no current epoch key.
        val currentKey = epochKeyStore.currentKey(group.groupId) ?: return false
        // The cursor's last received sequence, or null without a cursor, is sent as the client's
        // last known sequence.
        val prevEventHash = roomStateStore.cursor(group.groupId)?.lastReceivedSeq
        GroupsFastFeedJoinRequestAdminUseCase()
            .acceptJoinRequestWithEpochEvent(
                groupId = group.groupId,
                requestId = request.requestId,
                epochId = currentKey.epochId,
                membershipVersion = currentKey.membershipVersion,
                reason = "member_added",
                keyWraps = keepListDevices,
                wallet = myAddress,
                deviceId = deviceIdProvider(),
                publicKeyHint = binding.publicKeyHex,
                clientLastKnownSeq = prevEventHash,
                epochEventId = "ge_join_accept_${request.requestId.trim().lowercase(Locale.US)}",
                createdAtMillis = timestamp,
                signer = groupAccount0Signer(binding),
                deliverEpochPayload = {
                    sendFastFeedJoinInvite(this@GroupMessagingUseCase, payloadJson, targetAddress, timestamp)
                },
            )
        roomStateStore.storeEpochKey(group.groupId, currentKey, timestamp)
        // The requester is stored as joined with no role, which the members list below then
        // includes.
        database.groupParticipantDao().upsert(
            GroupParticipantEntity(
                groupId = group.groupId,
                address = targetAddress,
                role = null,
                state = "joined",
                aliasHint = null,
                updatedAtMillis = timestamp,
            ),
        )
        // Cached join requests from this requester are removed for the group, so they no longer
        // show as pending.
        database.groupFastFeedJoinRequestDao().deleteForRequester(group.groupId, targetAddress)

        val membersRequestId = "group_members_${UUID.randomUUID()}"
        // Read after the upsert, so the announced member list already contains the new member.
        val members = groupRepository.listParticipants(group.groupId)
            .filter { it.state.equals("joined", ignoreCase = true) }
            .map { it.address }
            .normalizedGroupAddresses()
        val membersPayload = AlneMexGroupPayload.build(
            type = "group_members_v1",
            groupId = group.groupId,
            eventId = membersRequestId,
            groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(group.groupId, group.name),
            createdBy = group.createdBy,
            actorAddress = myAddress,
                participants = members,
                createdAtMillis = timestamp,
                avatarEmoji = group.avatarEmoji,
                avatarImageBase64 = group.avatarImageBase64,
                avatarUpdatedAtMillis = group.avatarUpdatedAtMillis,
                avatarEventId = group.avatarEventId,
            )
        // The members event is recorded locally in the same step that appends it to the fast feed.
        appendPayloadToFastFeed(
            membersPayload,
            group.groupId,
            membersRequestId,
            "group_members_v2",
            "admin",
            myAddress,
            timestamp,
            null,
        ) {
            groupRepository.recordOutboundGroupSystemEvent(group, myAddress, membersRequestId, membersPayload, timestamp)
        }
        return true
    }

    // Fetches join requests already accepted but still awaiting an epoch, refreshes the local
    // cache, and runs acceptFastFeedJoinRequest for each. It returns how many returned true;
    // non-owners get 0. Example: limit 500 is clamped to 200, and limit 0 to 1.
    suspend fun acceptAcceptedPendingEpochJoinRequests(
        group: GroupConversationEntity,
        limit: Int = 50,
    ): Int {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            throw IllegalArgumentException("Groups Fast Feed is disabled.")
        }
        val binding = requireGroupAccount0Binding()
        val admin = binding.address
        if (admin.isEmpty()) return 0
        if (!(group.createdBy ?: "").trim().equals(admin, ignoreCase = true)) return 0

        val signer = groupAccount0Signer(binding)
        val cappedLimit = limit.coerceIn(1, 200)
        val fetched = runCatching {
            GroupsFastFeedJoinRequestAdminUseCase().listJoinRequests(
                groupId = group.groupId,
                wallet = admin,
                deviceId = deviceIdProvider(),
                state = "accepted_pending_epoch",
                limit = cappedLimit,
                signer = signer,
            )
        }
        // The local cache is refreshed on success and used as a fallback when the fetch fails.
        val requests = if (fetched.isSuccess) {
            // The cache keeps only accepted_pending_epoch rows, one per requester, stamped with
            // the current clock.
            val remoteAccepted = fetched.getOrThrow()
                .filter { it.state.equals("accepted_pending_epoch", ignoreCase = true) }
            val deduplicatedAccepted = GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(remoteAccepted)
            database.groupFastFeedJoinRequestDao().replaceForState(
                groupId = group.groupId,
                state = "accepted_pending_epoch",
                requests = deduplicatedAccepted.map { it.toJoinRequestEntity(group.groupId, nowMillis()) },
            )
            // The full fetched list is passed on; it is deduplicated and filtered again below.
            fetched.getOrThrow()
        } else {
            cachedFastFeedJoinRequests(
                groupId = group.groupId,
                state = "accepted_pending_epoch",
                limit = cappedLimit,
            )
        }
        var rekeyedCount = 0
        // Requests are handled one after another, and a failure on one is swallowed so the rest
        // still run.
        GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(requests)
            .filter { it.state.equals("accepted_pending_epoch", ignoreCase = true) }
            .forEach { request ->
            runCatching { acceptFastFeedJoinRequest(group, request) }
                .onSuccess { rekeyed -> if (rekeyed) rekeyedCount += 1 }
            }
        return rekeyedCount
    }

    // Owner-only listing of pending join requests, deduplicated by requester. A successful fetch
    // replaces the cached pending rows; any failure returns the cached rows with the same clamped
    // limit. Non-owners get an empty list.
    suspend fun listPendingFastFeedJoinRequests(
        group: GroupConversationEntity,
        limit: Int = 50,
    ): List<GroupsFastFeedJoinRequestSummary> {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            throw IllegalArgumentException("Groups Fast Feed is disabled.")
        }
        val binding = requireGroupAccount0Binding()
        val admin = binding.address
        if (admin.isEmpty()) return emptyList()
        if (!(group.createdBy ?: "").trim().equals(admin, ignoreCase = true)) return emptyList()

        val signer = groupAccount0Signer(binding)
        val cappedLimit = limit.coerceIn(1, 200)
        return runCatching {
            GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(GroupsFastFeedJoinRequestAdminUseCase().listJoinRequests(
                groupId = group.groupId,
                wallet = admin,
                deviceId = deviceIdProvider(),
                state = "pending",
                limit = cappedLimit,
                signer = signer,
            ))
                .filter { it.state.equals("pending", ignoreCase = true) }
        }.onSuccess { requests ->
            database.groupFastFeedJoinRequestDao().replaceForState(
                groupId = group.groupId,
                state = "pending",
                requests = requests.map { it.toJoinRequestEntity(group.groupId, nowMillis()) },
            )
        }.getOrElse {
            cachedFastFeedJoinRequests(
                groupId = group.groupId,
                state = "pending",
                limit = cappedLimit,
            )
        }
    }

    // Owner-only rejection: the server state is set to rejected, then cached requests from that
    // requester are deleted. Any failure, including a non-owner caller, gives false; the cache is
    // cleared only after the remote update succeeds.
    suspend fun rejectFastFeedJoinRequest(
        group: GroupConversationEntity,
        request: GroupsFastFeedJoinRequestSummary,
    ): Boolean {
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        val binding = requireGroupAccount0Binding()
        val actor = binding.address
        if (actor.isEmpty() || !group.createdBy.orEmpty().trim().equals(actor, ignoreCase = true)) {
            return false
        }
        val signer = groupAccount0Signer(binding)
        return runCatching {
            GroupsFastFeedJoinRequestAdminUseCase().updateJoinRequestState(
                groupId = group.groupId,
                requestId = request.requestId,
                state = "rejected",
                wallet = actor,
                deviceId = deviceIdProvider(),
                signer = signer,
            )
            database.groupFastFeedJoinRequestDao().deleteForRequester(
                groupId = group.groupId,
                requesterWallet = request.requesterWallet.trim().lowercase(Locale.US),
            )
        }.map { true }.getOrDefault(false)
    }

    // Declines an invite locally and records the decline event before sending it. The event goes
    // to the fast feed, with direct delivery to the inviter and creator as the fallback.
    internal suspend fun declineInvite(
        groupId: String,
        walletAddress: String,
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val actor = requireGroupAccount0Sender(walletAddress, binding)
        val now = nowMillis()
        val existing = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
        // If the repository returns null, the unchanged existing group is used for the payload and
        // the result.
        val updated = groupRepository.declineInvite(groupId, actor, now) ?: existing
        val recipients = (
            listOfNotNull(
                existing.pendingInviteFromAddress,
                existing.createdBy,
            ).filterNot { it.equals(actor, ignoreCase = true) }
        ).normalizedGroupAddresses()
        val eventId = "group_decline_${UUID.randomUUID()}"
        val payload = AlneMexGroupPayload.build(
            type = "group_decline_v1",
            groupId = updated.groupId,
            eventId = eventId,
            groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(updated.groupId, updated.name),
            createdBy = updated.createdBy,
            actorAddress = actor,
            participants = groupRepository.listParticipants(updated.groupId).map { it.address },
            createdAtMillis = now,
        )
        groupRepository.recordOutboundGroupSystemEvent(updated, actor, eventId, payload, now)
        // Falls back to direct delivery to the inviter and creator when the fast feed append fails.
        val enqueued = try {
            appendPayloadToFastFeed(
                payload = payload,
                groupId = updated.groupId,
                eventId = eventId,
                eventType = "group_invite_decline_v2",
                bodyKind = "admin",
                senderAddress = actor,
                createdAtMillis = now,
                serverVisibleMemberUpdates = null,
            ) {}
            emptyList<OutboxMessageEntity>()
        } catch (error: Throwable) {
            // With no fallback recipient the error propagates, but the local decline and the
            // system event are already recorded.
            if (recipients.isEmpty()) throw error
            enqueuePayloadForRecipients(payload, recipients, now).outboxMessages
        }
        return EnqueuedGroupAction(
            outboxMessages = enqueued,
            wallet = loadWallet(binding),
            group = updated,
        )
    }


    // Records the departure, publishes the leave event to the group's fast feed and returns the
    // resulting outbox together with the loaded wallet.
    internal suspend fun leaveGroup(groupId: String, walletAddress: String): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val wallet = requireGroupAccount0Sender(walletAddress, binding)
        val leftAtMillis = nowMillis()
        // Joined members are read before leaving, so the leave payload still lists the leaving
        // wallet.
        val participants = groupRepository.listJoinedParticipantAddresses(groupId)
        val group = groupRepository.leaveGroup(groupId, wallet, leftAtMillis)
            ?: throw IllegalStateException("Gruppe fehlt.")
        val recipients = participants
            .filterNot { it.equals(wallet, ignoreCase = true) }
            .normalizedGroupAddresses()
        val messageId = "group_leave_${UUID.randomUUID()}"
        val payload = AlneMexGroupPayload.build(
            type = "group_leave_v1",
            groupId = group.groupId,
            eventId = messageId,
            groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(group.groupId, group.name),
            createdBy = group.createdBy,
            actorAddress = wallet,
            participants = participants,
            createdAtMillis = leftAtMillis,
        )
        groupRepository.recordOutboundGroupSystemEvent(
            group = group,
            senderAddress = wallet,
            messageId = messageId,
            payload = payload,
            createdAtMillis = leftAtMillis,
        )
        // If the fast feed append fails, fall back to delivering the payload to each remaining member.
        val dispatchMessages = runCatching {
            appendPayloadToFastFeed(
                payload,
                group.groupId,
                messageId,
                "group_leave_v2",
                "admin",
                wallet,
                leftAtMillis,
                JSONArray().put(JSONObject().put("wallet", wallet).put("state", "left")),
            ) {}
            emptyList<OutboxMessageEntity>()
        }.getOrElse { throwable ->
            if (recipients.isEmpty()) throw throwable
            enqueuePayloadForRecipients(payload, recipients, leftAtMillis).outboxMessages
        }
        return EnqueuedGroupAction(
            outboxMessages = dispatchMessages,
            wallet = loadWallet(binding),
            group = group,
        )
    }

    // Updates the group's participants locally, announces the new member list and invites the newly added members.
    internal suspend fun updateParticipants(
        group: GroupConversationEntity,
        ownerAddress: String,
        participantAddresses: List<String>,
    ): EnqueuedGroupAction {
        val groupAccount0Binding = requireGroupAccount0Binding()
        val senderAddress = requireGroupAccount0Sender(ownerAddress, groupAccount0Binding)
        // The sender is always part of the requested set. Example: ["B", "a"] from owner "a"
        // becomes ["b", "a"].
        val requestedMembers = (participantAddresses + senderAddress).normalizedGroupAddresses()
        val previousParticipants = groupRepository.listParticipants(group.groupId)
        // Members who left, declined or were removed do not count as active, so requesting them
        // again makes them added candidates who get a fresh invite.
        val previousMemberAddresses = (
            previousParticipants
                .filter {
                    !it.state.equals("left", ignoreCase = true) &&
                        !it.state.equals("declined", ignoreCase = true) &&
                        !it.state.equals("removed", ignoreCase = true)
                }
                .map(GroupParticipantEntity::address)
        ).normalizedGroupAddresses()
        // Added recipients are requested addresses that are not active members, excluding the
        // owner.
        val addedRecipients = GroupContactAdmissionPolicy.newCandidateAddresses(
            addresses = requestedMembers,
            ownerAddress = senderAddress,
            existingAddresses = previousMemberAddresses,
        )
        // Only newly added members must be connected contacts, while every requested member except
        // the sender must be able to receive group payloads.
        requireConnectedGroupCandidates(addedRecipients)
        requireAlneMexCapable(requestedMembers.filterNot { it.equals(senderAddress, ignoreCase = true) })
        val createdAtMillis = nowMillis()
        // The local participant list is written before anything is announced, so a later send
        // failure leaves it updated.
        groupRepository.updateLocalGroupParticipants(
            group = group,
            ownerAddress = senderAddress,
            participantAddresses = requestedMembers,
            createdAtMillis = createdAtMillis,
        )
        val updatedGroup = groupRepository.getGroup(group.groupId) ?: group.copy(createdAtMillis = createdAtMillis)
        // Example: a member stored as left who is now joined yields {"wallet":...,
        // "state":"joined"}. Unchanged members are omitted, and addresses missing from the new
        // list produce no entry.
        val serverVisibleMemberUpdates = serverVisibleMemberUpdates(
            previousParticipants = previousParticipants,
            nextParticipants = groupRepository.listParticipants(updatedGroup.groupId),
        )
        val messageId = "group_members_" + UUID.randomUUID().toString()
        val updatePayload = AlneMexGroupPayload.build(
            type = "group_members_v1",
            groupId = updatedGroup.groupId,
            eventId = messageId,
            groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(
                updatedGroup.groupId,
                updatedGroup.name,
            ),
            createdBy = updatedGroup.createdBy,
            actorAddress = senderAddress,
            participants = requestedMembers,
            createdAtMillis = createdAtMillis,
        )
        groupRepository.recordOutboundGroupSystemEvent(
            group = updatedGroup,
            senderAddress = senderAddress,
            messageId = messageId,
            payload = updatePayload,
            createdAtMillis = createdAtMillis,
        )
        // Requested members other than the sender who were already active. Only they receive the
        // fallback direct update, since newly added members get invites below.
        val alreadyAuthorizedRecipients = requestedMembers
            .filterNot { it.equals(senderAddress, ignoreCase = true) }
            .filter { requested -> addedRecipients.none { added -> added.equals(requested, ignoreCase = true) } }
        val updateFanoutFailure = runCatching {
            appendPayloadToFastFeed(
                payload = updatePayload,
                groupId = updatedGroup.groupId,
                eventId = messageId,
                eventType = "group_members_v2",
                bodyKind = "admin",
                senderAddress = senderAddress,
                createdAtMillis = createdAtMillis,
                serverVisibleMemberUpdates = serverVisibleMemberUpdates,
            ) {}
        }.exceptionOrNull()
        // Success sends nothing directly. A failure with no already-authorized recipient rethrows;
        // otherwise the update is queued to each of them directly.
        val outgoingUpdateMessages = when {
            updateFanoutFailure == null -> emptyList<OutboxMessageEntity>()
            alreadyAuthorizedRecipients.isEmpty() -> throw updateFanoutFailure
            else -> enqueuePayloadForRecipients(
                payload = updatePayload,
                recipients = alreadyAuthorizedRecipients,
                createdAtMillis = createdAtMillis,
            ).outboxMessages
        }
        val wallet = loadWallet(groupAccount0Binding)
        // Each new member gets an invite naming only the sender and themselves, with epoch fields
        // added. sendInviteViaFast's boolean is ignored, but its exceptions propagate after the
        // local update and announcement.
        for (recipient in addedRecipients) {
            val invitePayload = buildDirectGroupInvitePayload(
                group = updatedGroup,
                eventId = "group_invite_" + UUID.randomUUID().toString(),
                actorAddress = senderAddress,
                targetAddress = recipient,
                participants = listOf(senderAddress, recipient),
                createdAtMillis = createdAtMillis,
            )
            val signedInvite = withEpochDeliveryFields(
                payload = invitePayload,
                groupId = updatedGroup.groupId,
                targetAddress = recipient,
            )
            sendInviteViaFast(signedInvite, recipient, createdAtMillis)
        }
        return EnqueuedGroupAction(
            outgoingUpdateMessages,
            wallet,
            updatedGroup,
        )
    }

    // Fails unless fast feed is enabled and the group has a current epoch key.
    internal suspend fun requireGroupFastFeedAppendReady(groupId: String) {
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        val epochKeyStore = AlneMexGroupsV2EpochKeyStore(
            syncStateRepository,
            database.groupV2EpochKeyDao(),
        )
        requireNotNull(epochKeyStore.currentKey(groupId)) { "Gruppenschluessel fehlt." }
    }

    // A failure while reading the local fast-feed state is treated as an unknown join mode.
    internal suspend fun canRejoinGroupForSend(
        group: GroupConversationEntity,
        walletAddress: String,
    ): Boolean {
        val storageJoinMode = runCatching {
            GroupsFastFeedLocalRepository(
                GroupsFastFeedRoomStateStore(
                    syncStateRepository,
                    database,
                ),
            ).localGroupState(group.groupId)?.joinMode?.wireValue
        }.getOrNull()
        // The wallet's local role, which may be null, goes to the policy with the group id, the
        // join mode's wire value and the creator.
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

    // Fast-feed append path: checks the group identity, encrypts the payload,
    // commits it locally together with the outbox entry and drains the outbox.
    internal suspend fun appendPayloadToFastFeed(
        payload: String,
        groupId: String,
        eventId: String,
        eventType: String,
        bodyKind: String,
        senderAddress: String,
        createdAtMillis: Long,
        serverVisibleMemberUpdates: JSONArray?,
        frozenGroupIdentity: WalletGroupAccount0Binding? = null,
        sendAuthority: ProcessOwnedSendAuthority? = null,
        deferNetworkDrain: Boolean = false,
        localCommit: suspend () -> Unit
    ) {
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        // With a frozen identity, the current binding must still use the same route and the
        // authority must still be current. Otherwise the binding is resolved fresh.
        val identityBinding = if (frozenGroupIdentity != null) {
            check(requireGroupAccount0Binding().route == frozenGroupIdentity.route) {
                "group_account0_binding_changed"
            }
            sendAuthority?.requireCurrent("group_fast_feed_prepare")
            frozenGroupIdentity
        } else {
            requireGroupAccount0Binding()
        }
        val account0Address = requireGroupAccount0Sender(senderAddress, identityBinding)
        val epochStore = AlneMexGroupsV2EpochKeyStore(
            syncStateRepository = syncStateRepository,
            epochKeyDao = database.groupV2EpochKeyDao()
        )
        // A missing key fails before anything is committed or queued.
        val epochKey = epochStore.currentKey(groupId)
            ?: error("Gruppenschluessel fehlt.")
        // The context ties group, event, epoch, membership version and body kind to the
        // ciphertext.
        val bodyContext = AlneMexGroupsV2BodyCryptoContext(
            groupId = groupId,
            eventId = eventId,
            epochId = epochKey.epochId,
            membershipVersion = epochKey.membershipVersion,
            bodyKind = bodyKind
        )
        // The key provider always returns the key looked up above.
        val bodyCrypto = AlneMexGroupsV2AesGcmBodyCryptoProvider({ epochKey })
        val encryptedPayload = bodyCrypto.encryptPlaintextBody(payload, bodyContext)
        val signRequest = groupAccount0Signer(identityBinding)
        val event = AlneMexGroupsV2EventCodec.buildEncryptedPayloadEvent(
            type = eventType,
            groupId = groupId,
            eventId = eventId,
            epochId = epochKey.epochId,
            membershipVersion = epochKey.membershipVersion,
            senderWallet = account0Address,
            senderDeviceId = deviceIdProvider(),
            createdAtMillis = createdAtMillis,
            bodyKind = bodyKind,
            bodyCiphertext = encryptedPayload,
            serverVisibleMemberUpdate = serverVisibleMemberUpdates?.takeIf { it.length() > 0 },
            publicKeyHint = identityBinding.publicKeyHex,
            signer = signRequest
        )
        val fastFeedRepository = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(syncStateRepository, database)
        )
        // The cursor is read before the commit and passed to the outbox entry as the last known
        // sequence.
        val receivedSeq = fastFeedRepository.cursor(groupId)?.lastReceivedSeq
        val outbox = GroupsFastFeedOutbox(database)
        val enqueueFastFeed: suspend () -> Unit = {
            enqueueFastFeedEntry(outbox, groupId, eventId, receivedSeq, event, createdAtMillis)
        }
        // The local commit and the outbox entry commit together: in a Room transaction without an
        // authority, or inside the authority's mutate otherwise. If localCommit throws, the entry
        // is not queued.
        if (sendAuthority == null) {
            database.withTransaction {
                localCommit()
                enqueueFastFeed()
            }
        } else {
            sendAuthority.mutate("group_fast_feed_outbox") {
                localCommit()
                enqueueFastFeed()
            }
        }
        // The authority is checked again after the commit and before any network work.
        sendAuthority?.requireCurrent("group_fast_feed_network")
        // A deferred drain returns here, skipping the drain, the registration and the retry
        // worker.
        if (deferNetworkDrain) return
        // Drains up to 64 due entries, possibly including entries for other groups.
        val drainResult = outbox.drainDue(limit = 64)
        // The cursor is re-read after the drain, so registration uses the newest sequence it
        // produced.
        fastFeedRepository.cursor(groupId)?.lastReceivedSeq?.let { lastReceivedSeq ->
            registerFastFeedGroupIfPossible(
                groupIdentity = identityBinding,
                groupId = groupId,
                lastReceivedSeq = lastReceivedSeq,
                signer = signRequest,
                sendAuthority = sendAuthority
            )
        }
        // The retry worker is scheduled with no delay when anything is still retryable or pending.
        if (drainResult.retryable > 0 || drainResult.pending > 0) {
            sendAuthority?.requireCurrent("group_fast_feed_retry_worker")
            appContext?.let { context ->
                GroupsFastFeedOutboxWorker.enqueue(context, "group_message_drain_pending", initialDelaySeconds = 0L)
            }
        }
    }

    // Drains a single due outbox entry, re-registers the device at the latest cursor, and
    // schedules the outbox worker when work remains or the attempt failed. Apart from
    // cancellation, errors inside the try do not reach the caller.
    private suspend fun drainFastFeedAfterPinnedMessageCommit(
        groupIdentity: WalletGroupAccount0Binding,
        groupId: String,
    ) {
        var requireWorkerRepair = false
        try {
            val drain = GroupsFastFeedOutbox(database).drainDue(limit = 1)
            val lastSeq = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(syncStateRepository, database))
                .cursor(groupId)
                ?.lastReceivedSeq
            if (lastSeq != null) {
                registerFastFeedGroupIfPossible(
                    groupIdentity = groupIdentity,
                    groupId = groupId,
                    lastReceivedSeq = lastSeq,
                    signer = groupAccount0Signer(groupIdentity),
                )
            }
            requireWorkerRepair = drain.retryable > 0 || drain.pending > 0
        } catch (cancelled: CancellationException) {
            // Scheduling the worker is best effort; the cancellation is always rethrown.
            runCatching {
                appContext?.let { GroupsFastFeedOutboxWorker.enqueue(it, "group_message_post_commit_cancelled", 0L) }
            }
            throw cancelled
        } catch (_: Throwable) {
            requireWorkerRepair = true
        }
        if (requireWorkerRepair) {
            appContext?.let { GroupsFastFeedOutboxWorker.enqueue(it, "group_message_post_commit_drain_pending", 0L) }
        }
    }

    // Emits a wallet and state pair for each next participant whose mapped state differs from
    // before or who is new. Blank addresses are skipped on both sides. Example: previous {a:
    // invited} and next {a: joined, b: joined} gives a joined and b joined.
    private fun serverVisibleMemberUpdates(
        previousParticipants: List<GroupParticipantEntity>,
        nextParticipants: List<GroupParticipantEntity>,
    ): JSONArray {
        val previousByAddress = previousParticipants
            .mapNotNull { participant ->
                val address = participant.address.trim().lowercase(Locale.US)
                if (address.isEmpty()) {
                    null
                } else {
                    address to serverVisibleMemberState(participant.state)
                }
            }
            .toMap()
        return JSONArray().apply {
            nextParticipants.forEach { participant ->
                val address = participant.address.trim().lowercase(Locale.US)
                if (address.isEmpty()) return@forEach
                val nextState = serverVisibleMemberState(participant.state)
                if (previousByAddress[address] == nextState) return@forEach
                put(
                    JSONObject()
                        .put("wallet", address)
                        .put("state", nextState),
                )
            }
        }
    }

    // The states joined, left, declined, removed and invited pass through trimmed and lowercased;
    // anything else maps to joined. For example " Left " becomes "left" and "pending" becomes
    // "joined".
    private fun serverVisibleMemberState(rawState: String): String {
        return when (rawState.trim().lowercase(Locale.US)) {
            "joined", "left", "declined", "removed", "invited" -> rawState.trim().lowercase(Locale.US)
            else -> "joined"
        }
    }

    // Registers this device for one group at lastReceivedSeq. It returns quietly when no device
    // token is available or the provider throws. The signature covers canonical JSON of action,
    // device id, group id and wallet.
    private suspend fun registerFastFeedGroupIfPossible(
        groupIdentity: WalletGroupAccount0Binding,
        groupId: String,
        lastReceivedSeq: Long,
        signer: (String) -> String,
        sendAuthority: ProcessOwnedSendAuthority? = null,
    ) {
        val devicePublishToken = runCatching {
            deviceTokenProvider()?.trim()?.takeIf(String::isNotEmpty)
        }.getOrNull() ?: return
        val deviceId = deviceIdProvider()
        val canonical = AlneMexGroupsV2CanonicalJson.encode(
            JSONObject()
                .put("action", "register_group")
                .put("device_id", deviceId.trim())
                .put("group_id", groupId.trim())
                .put("wallet", groupIdentity.address),
        )
        // The authority is checked before the network call, and a failed check is not swallowed by
        // the runCatching below.
        sendAuthority?.requireCurrent("group_fast_feed_register")
        // Registration failures are ignored.
        runCatching {
            GroupsFastFeedClient().register(
                GroupsFastFeedRegisterRequest(
                    wallet = groupIdentity.address,
                    deviceId = deviceId,
                    provider = "fcm",
                    deviceToken = devicePublishToken,
                    groups = listOf(
                        GroupsFastFeedRegistration(
                            groupId = groupId,
                            lastSeq = lastReceivedSeq,
                        ),
                    ),
                    signature = signer(canonical),
                ),
            )
        }
    }

    // Adds the group's current epoch id, membership version, key and target address to a JSON
    // object payload, plus admissionRequestId when non-blank and autoJoin when requested. Without
    // a current key the payload is returned unchanged.
    private suspend fun withEpochDeliveryFields(
        payload: String,
        groupId: String,
        targetAddress: String,
        admissionRequestId: String? = null,
        autoJoin: Boolean = false
    ): String {
        val epochKey = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao())
            .currentKey(groupId) ?: return payload
        return JSONObject(payload)
            .put("epochId", epochKey.epochId)
            .put("membershipVersion", epochKey.membershipVersion)
            .put("epochKeyBase64Url", epochKey.keyBase64Url)
            .put("targetAddress", targetAddress)
            .apply {
                admissionRequestId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("admissionRequestId", it) }
                if (autoJoin) put("autoJoin", true)
            }
            .toString()
    }

    // The invite is sent inside a per-peer operation after the transport conversation row has been
    // materialized. Exceptions from either step reach the caller.
    internal suspend fun sendInviteViaFast(
        payload: String,
        recipient: String,
        createdAtMillis: Long
    ): Boolean {
        val fastText = fastTextSendUseCase ?: return false
        withAdmittedGroupTransportConversation(recipient, createdAtMillis) { conversation ->
            fastText.sendInlinePayload(
                conversation = conversation,
                payload = payload,
            )
        }
        // Returns false only when no FastTextSendUseCase was supplied; the send result is not
        // inspected here.
        return true
    }

    // Reads cached rows with a trimmed group id, a lowercased state and a limit clamped to 1..200,
    // then deduplicates by requester.
    private suspend fun cachedFastFeedJoinRequests(
        groupId: String,
        state: String,
        limit: Int
    ): List<GroupsFastFeedJoinRequestSummary> =
        GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(
            database.groupFastFeedJoinRequestDao().list(
                groupId.trim(),
                state.trim().lowercase(Locale.US),
                limit.coerceIn(1, 200)
            ).map { it.toJoinRequestSummary() }
        )

    // The state is stored trimmed and lowercased, and the join request event is stored as its JSON
    // string.
    private fun GroupsFastFeedJoinRequestSummary.toJoinRequestEntity(
        groupId: String,
        localUpdatedAtMillis: Long
    ): GroupFastFeedJoinRequestEntity =
        GroupFastFeedJoinRequestEntity(
            groupId = groupId.trim(),
            requestId = requestId.trim(),
            joinCodeId = joinCodeId,
            requesterWallet = requesterWallet,
            requesterDeviceId = requesterDeviceId,
            state = state.trim().lowercase(Locale.US),
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
            joinRequestEventJson = joinRequestEvent.toString(),
            localUpdatedAtMillis = localUpdatedAtMillis,
            canonicalRequestId = canonicalRequestId
        )

    // A stored event that no longer parses becomes an empty JSON object instead of failing the
    // listing.
    private fun GroupFastFeedJoinRequestEntity.toJoinRequestSummary(): GroupsFastFeedJoinRequestSummary =
        GroupsFastFeedJoinRequestSummary(
            requestId = requestId,
            joinCodeId = joinCodeId,
            requesterWallet = requesterWallet,
            requesterDeviceId = requesterDeviceId,
            state = state,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
            joinRequestEvent = runCatching { JSONObject(joinRequestEventJson) }.getOrElse { JSONObject() },
            canonicalRequestId = canonicalRequestId
        )

    // A missing binding throws IllegalStateException "Wallet fehlt.".
    internal fun requireGroupAccount0Binding(): WalletGroupAccount0Binding =
        walletRepository.walletV2GroupAccount0Binding() ?: error("Wallet fehlt.")

    // The signer is a lambda, so a missing signature only throws when a message is actually
    // signed.
    private fun groupAccount0Signer(binding: WalletGroupAccount0Binding): (String) -> String = { rawMessage: String ->
        walletRepository.signWalletV2GroupRawUtf8(rawMessage, binding.route)?.signatureHex ?: error("Signatur fehlt.")
    }

    private fun requireGroupAccount0Sender(senderAddress: String, binding: WalletGroupAccount0Binding): String =
        binding.requireAccount0Address(senderAddress)

    // Loads the stored wallet on the IO dispatcher and fails with group_account0_binding_changed
    // unless its trimmed, lowercased address and public key equal the binding's. The binding
    // values are compared as stored.
    internal suspend fun loadWallet(binding: WalletGroupAccount0Binding): StoredWallet {
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() } ?: error("Wallet fehlt.")
        check(
            wallet.address.trim().lowercase(Locale.US) == binding.address &&
                wallet.publicKeyHex.trim().lowercase(Locale.US) == binding.publicKeyHex
        ) { "group_account0_binding_changed" }
        return wallet
    }

    // Delivers one payload directly to each recipient. It holds all recipients' peer operations,
    // acquires the wallet's send authority, and pins the expected owner from the authority token.
    // An empty recipient list returns only the loaded wallet.
    private suspend fun enqueuePayloadForRecipients(
        payload: String,
        recipients: List<String>,
        createdAtMillis: Long,
    ): EnqueuedGroupAction {
        val cleanRecipients = recipients.normalizedGroupAddresses()
        val groupIdentity = requireGroupAccount0Binding()
        if (cleanRecipients.isEmpty()) {
            return EnqueuedGroupAction(emptyList(), loadWallet(groupIdentity))
        }
        return DirectChatPeerAuthorityRuntime.withPeerOperations(cleanRecipients) {
            // The send authority is held for the whole batch and released afterwards.
            ProcessOwnedSendAuthority.acquire(database, groupIdentity.address).use { authority ->
                check(requireGroupAccount0Binding().route == groupIdentity.route) {
                    "group_account0_binding_changed"
                }
                val expectedOwner = ProcessOwnedSendExpectedOwner(
                    authority.token.walletAddress,
                    authority.token.walletBindingHash,
                    authority.token.walletRevision,
                )
                enqueuePayloadForRecipientsPinned(payload, cleanRecipients, createdAtMillis, expectedOwner, authority)
            }
        }
    }

    // Enqueues one pinned message per recipient in its transport conversation. A failure stops the
    // loop and leaves earlier recipients' messages queued. The returned wallet is the one from the
    // last recipient.
    private suspend fun enqueuePayloadForRecipientsPinned(
        payload: String,
        recipients: List<String>,
        createdAtMillis: Long,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        sendAuthority: ProcessOwnedSendAuthority,
    ): EnqueuedGroupAction {
        val cleanRecipients = recipients.normalizedGroupAddresses()
        require(cleanRecipients.isNotEmpty()) { "Keine Gruppenempfaenger." }
        val outboxMessages = mutableListOf<OutboxMessageEntity>()
        var wallet: StoredWallet? = null
        cleanRecipients.forEach { recipient ->
            val enqueued = withAdmittedGroupTransportConversation(recipient, createdAtMillis, sendAuthority) { conversation ->
                enqueuePinnedRecipientPayload(this@GroupMessagingUseCase, conversation, payload, expectedOwner)
            }
            outboxMessages.add(enqueued.outboxMessage)
            wallet = enqueued.wallet
        }
        // With at least one recipient the loop has run, so a null here is only possible if
        // enqueuing produced no wallet.
        val sendWallet = checkNotNull(wallet) { "Keine Gruppenempfaenger." }
        return EnqueuedGroupAction(outboxMessages, sendWallet)
    }

    // Normalizes the recipient and holds its peer operation. The named argument stablePeer does
    // not match this member's parameters, so the call inside resolves to the top-level extension.
    private suspend fun <T> withAdmittedGroupTransportConversation(
        recipient: String,
        createdAtMillis: Long,
        sendAuthority: ProcessOwnedSendAuthority? = null,
        block: suspend (ConversationEntity) -> T,
    ): T {
        val peerAddress = recipient.trim().lowercase(Locale.US)
        require(peerAddress.isNotEmpty()) { "group_transport_peer_missing" }
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress) {
            withAdmittedGroupTransportConversation(
                sendAuthority = sendAuthority,
                stablePeer = peerAddress,
                createdAtMillis = createdAtMillis,
                block = block,
            )
        }
    }

    // Each requesting address is checked against its stored contact preferences. The error lists
    // every unsupported address in compact form.
    private fun requireAlneMexCapable(addresses: List<String>) {
        val unsupported = addresses.normalizedGroupAddresses().filter { address ->
            !AlneMexGroupCapabilityPolicy.canReceiveGroupPayloads(contactPreferencesStore.load(address))
        }
        require(unsupported.isEmpty()) {
            "Gruppen unterstuetzen aktuell nur erkannte AlneMex-Kontakte: " +
                unsupported.joinToString { compactAddress(it) }
        }
    }

    // Builds a fresh contact repository per call and lets the admission policy query connection
    // state for each address.
    private suspend fun requireConnectedGroupCandidates(addresses: List<String>) {
        val repository = ContactRepository(database)
        GroupContactAdmissionPolicy.requireConnected(addresses) { address ->
            ContactConnectionEligibilityPolicy.isConnected(repository.getContact(address))
        }
    }

    // The id is computed from the normalized address, while peerAddress is stored exactly as
    // passed in. The alias is fixed and the last message time is null.
    fun groupTransportConversation(peerAddress: String, createdAtMillis: Long): ConversationEntity =
        ConversationEntity(groupTransportConversationId(peerAddress), peerAddress, "Group transport", createdAtMillis, null)

    // Stable id derived from the first 24 hex characters of the SHA-256 of the normalized address.
    private fun groupTransportConversationId(address: String): String {
        // Addresses that differ only in case or surrounding spaces share one id. The 24 hex
        // characters are the first 12 digest bytes, each byte formatted as two unsigned hex
        // digits.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.trim().lowercase(Locale.US).toByteArray(Charsets.UTF_8))
        return "group_transport_" + digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    private fun compactAddress(address: String): String {
        // Example: a 30-character value without the prefix becomes its first 8 characters, "..."
        // and its last 8, 19 characters in all; values up to 18 characters are shown whole.
        val value = address.removePrefix("kaspa:")
        if (value.length <= 18) return value
        return value.take(8) + "..." + value.takeLast(8)
    }
}

data class GroupLifecycleHealth(
    val outboxPendingCount: Int,
    val inboxPendingCount: Int,
    val activeGroupCount: Int,
)

data class GroupSnapshotRebuildResult(
    val groupId: String,
    val senderDevice: String,
    val snapshotMessageId: String,
    val decryptedCount: Int,
    val removedParticipants: List<String>,
    val retainedParticipants: Int,
)

/**
 * fromSeq and toSeq form a sequence range; this class does not enforce any order between them.
 */
data class GroupBlindReconcilePlanSnapshot(
    val groupId: String,
    val participants: List<String>,
    val fromSeq: Long,
    val toSeq: Long,
)

