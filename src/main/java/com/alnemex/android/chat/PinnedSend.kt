/*
 * Sends a group message under a process-owned send authority acquired for the pinned identity's
 * address, which `use` releases when the send returns or throws. pinnedSend confirms the expected
 * owner and account0 route, rejoins the sender if needed, and then builds two payloads. A v1 group
 * payload is kept for the local store, and a v2 message body becomes the fast-feed entry. The
 * append's commit lambda hands the v1 payload to pinnedSendFastFeedCommit, which ingests it and
 * binds any media preview. The caller's callbacks run around the append, each inside an authority
 * mutation.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.db.bindOutboundTimelineMediaPostimage
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexGroupsV2MessageBody
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import java.util.UUID

/**
 * Sends a group message for an explicitly pinned account0 identity while holding
 * the process-owned send authority, rejoining the group first if needed.
 */
internal suspend fun GroupMessagingUseCase.pinnedSend(
    groupIdentity: WalletGroupAccount0Binding,
    expectedOwner: ProcessOwnedSendExpectedOwner?,
    groupId: String,
    rejoinRecipients: List<String>?,
    account0Sender: String,
    stableCreatedAtMillis: Long?,
    stableEventId: String?,
    trimmed: String,
    onPinnedBeforePublish: suspend () -> Unit = {},
    localMediaPostimage: TimelineLocalMediaPostimage? = null,
    onPinnedLocalCommit: suspend (String) -> Unit = {},
): EnqueuedGroupAction = ProcessOwnedSendAuthority.acquire(database, groupIdentity.address).use { authority ->
    expectedOwner?.let { authority.requireExpectedOwner(it, "accepted_attachment_group_owner") }
    // This is checked after acquiring the authority, so a binding that changed since the caller
    // captured groupIdentity aborts before anything is written.
    check(requireGroupAccount0Binding().route == groupIdentity.route) { "group_account0_binding_changed" }
    var group = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
    var currentParticipants = groupRepository.listJoinedParticipantAddresses(groupId)
    // Membership is matched ignoring case.
    if (currentParticipants.none { participant -> participant.equals(account0Sender, ignoreCase = true) }) {
        // A null rejoinRecipients means the caller expected the sender to be joined already, so
        // finding them absent is treated as changed state.
        val recipients = rejoinRecipients ?: error("group_rejoin_state_changed")
        check(canRejoinGroupForSend(group, account0Sender)) { "group_rejoin_not_authorized" }
        acceptInviteUnderAuthority(group.groupId, account0Sender, groupIdentity, authority, recipients)
        // Both participants and group are re-read after the rejoin so that the payload below
        // carries the updated membership.
        currentParticipants = groupRepository.listJoinedParticipantAddresses(groupId)
        group = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
    }
    val participants = currentParticipants
    // This re-check also throws when the rejoin did not add the sender.
    require(participants.any { it.equals(account0Sender, ignoreCase = true) }) {
        "Nur beigetretene Gruppenmitglieder koennen Nachrichten senden."
    }
    // Readiness is verified before any event id is made or any caller callback runs.
    requireGroupFastFeedAppendReady(group.groupId)
    // Stable inputs make repeated calls reuse the same timestamp and event id; otherwise each call
    // gets a fresh UUID-based id.
    val now = stableCreatedAtMillis ?: nowMillis()
    val messageId = stableEventId ?: "group_msg_${UUID.randomUUID()}"
    // messageId serves as both eventId and groupMessageId.
    val payload = AlneMexGroupPayload.build(
        type = "group_msg_v1",
        groupId = group.groupId,
        eventId = messageId,
        groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(group.groupId, group.name),
        createdBy = group.createdBy,
        actorAddress = account0Sender,
        participants = participants,
        createdAtMillis = now,
        groupMessageId = messageId,
        message = trimmed,
    )
    // The body kind is derived from the trimmed text.
    val localBodyKind = GroupFastFeedBodyKindPolicy.forMessagePayload(trimmed)
    val fastFeedPayload = AlneMexGroupsV2MessageBody(
        groupId = group.groupId,
        messageId = messageId,
        text = trimmed,
    ).plaintext()
    authority.mutate("accepted_attachment_group_publish_attempt") {
        onPinnedBeforePublish()
    }
    // The network drain is left to the caller, which drains after the pinned commit.
    appendPayloadToFastFeed(
        payload = fastFeedPayload,
        groupId = group.groupId,
        eventId = messageId,
        eventType = "group_msg_v2",
        bodyKind = localBodyKind,
        senderAddress = account0Sender,
        createdAtMillis = now,
        serverVisibleMemberUpdates = null,
        frozenGroupIdentity = groupIdentity,
        sendAuthority = authority,
        deferNetworkDrain = true,
    ) {
        // This runs inside the append's commit, so the local row and the fast-feed entry are
        // written together.
        pinnedSendFastFeedCommit(
            account0Sender = account0Sender,
            messageId = messageId,
            payload = payload,
            localMediaPostimage = localMediaPostimage,
            createdAtMillis = now,
        )
    }
    val wallet = loadWallet(groupIdentity)
    // onPinnedLocalCommit receives messageId only after the append and its commit have returned.
    authority.mutate("accepted_attachment_group_durable") {
        onPinnedLocalCommit(messageId)
    }
    // The group returned is the re-read one when a rejoin happened.
    EnqueuedGroupAction(emptyList(), wallet, group)
}

/**
 * Stores the pinned group message locally as an outbound row and binds the sender's media preview
 * to it; runs inside the fast-feed append's commit.
 */
internal suspend fun GroupMessagingUseCase.pinnedSendFastFeedCommit(
    account0Sender: String,
    messageId: String,
    payload: String,
    localMediaPostimage: TimelineLocalMediaPostimage?,
    createdAtMillis: Long,
) {
    // A payload that fails to parse throws inside the commit and propagates out of the append.
    val event = AlneMexGroupPayload.parseOrNull(payload) ?: error("Gruppennachricht ist ungueltig.")
    groupRepository.ingestEvent(event, account0Sender, account0Sender, "", createdAtMillis)
    // A preview is bound only when one is supplied, and it is keyed by messageId so that it
    // attaches to the row just ingested.
    localMediaPostimage?.let { image ->
        bindOutboundTimelineMediaPostimage(database, "group", messageId, image, "accepted_attachment_group")
    }
}
