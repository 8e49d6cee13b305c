package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletGroupAccount0Binding

class GroupMessagingUseCase internal constructor(
    /** Gruppen-Datenquelle. */
    private val groupRepository: GroupRepository,
    private val appContext: Context? = null,
) {
    companion object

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
        expectedProcessOwner: ProcessOwnedSendExpectedOwner,
        onPinnedBeforePublish: suspend () -> Unit,
        onPinnedLocalCommit: suspend (String) -> Unit,
        localMediaPostimage: TimelineLocalMediaPostimage?,
    ): EnqueuedGroupAction {
        // A given creation time must be positive.
        require(
            acceptedAttachmentGroupCreatedAtMillis == null ||
                acceptedAttachmentGroupCreatedAtMillis > 0L,
        ) { "accepted_attachment_group_created_at" }
        require(
            acceptedAttachmentGroupEventId == null ||
                acceptedAttachmentGroupEventId.matches(acceptedAttachmentGroupEventPattern),
        ) { "accepted_attachment_group_event_id" }
        // The event id and creation time must come together or not at all, because both are passed
        // on as the message's client id and timestamp.
        require(
            (acceptedAttachmentGroupEventId == null) ==
                (acceptedAttachmentGroupCreatedAtMillis == null),
        ) { "accepted_attachment_group_idempotency_pair" }
        val groupIdentity = requireGroupAccount0Binding()
        val senderAddress = requireGroupAccount0Sender(senderAddressRaw, groupIdentity)
        // A payload of only whitespace is rejected after trimming.
        val payloadText = payloadRaw.trim()
        require(payloadText.isNotEmpty()) { "Nachricht fehlt." }
        val group = groupRepository.getGroup(groupIdRaw) ?: error("Gruppe fehlt.")
        val joinedParticipants =
            groupRepository.listJoinedParticipantAddresses(groupIdRaw)
        // Addresses compare case-insensitively, here and when the sender is filtered out of the
        // rejoin targets.
        val alreadyJoined = joinedParticipants.any { it.equals(senderAddress, ignoreCase = true) }
        // null: kein Wiederbeitritt (schon beigetreten oder nicht erlaubt)
        val rejoinTargets: List<String>? =
            if (alreadyJoined || !canRejoinGroupForSend(group, senderAddress)) {
                null
            } else {
                normalizedGroupAddresses(
                    groupRepository.listParticipants(groupIdRaw)
                        .asSequence()
                        .filter { it.state.equals("joined", ignoreCase = true) }
                        .map { it.address }
                        .toList()
                        .filterNot { it.equals(senderAddress, ignoreCase = true) },
                )
            }
        // Deferred so the same send can run either directly or inside the peer operations.
        val sendPinned: suspend () -> EnqueuedGroupAction = {
            GroupNativeATPStore(groupRepository, expectedProcessOwner)
                .use { store ->
                    GroupNativeATPProjectionService(store)
                        .appendPinnedDraftMessage(
                            groupId = groupIdRaw,
                            groupOwnerAddress = groupIdentity.address,
                            localAccount0 = groupIdentity,
                            authorAddress = senderAddress,
                            contentPlaintext = payloadText,
                            createdAtMillis = acceptedAttachmentGroupCreatedAtMillis,
                            clientMessageId = acceptedAttachmentGroupEventId,
                            localMediaPostimage = localMediaPostimage,
                            onBeforePublish = onPinnedBeforePublish,
                            onOperationCommitted = { operation ->
                                onPinnedLocalCommit(operation.messageId)
                                beginProjectionFanoutPin(operation)
                            },
                        )
                }
        }
        val enqueued: EnqueuedGroupAction =
            if (rejoinTargets.isNullOrEmpty()) {
                sendPinned()
            } else {
                DirectChatPeerAuthorityRuntime.withPeerOperations(
                    targetAddresses = rejoinTargets,
                    sendPinned,
                )
            }
        // A non-null list means a rejoin. The push registration is refreshed even when no other
        // participant is joined and the send went the direct way.
        if (rejoinTargets != null) {
            // Without a context the registration refresh is skipped.
            appContext?.let { context ->
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context = context,
                    requestKind = "group_rejoin",
                    sendCurrentRegistration = true,
                )
            }
        }
        // Reached only if the send did not throw. It runs after both the direct and the
        // peer-operation path.
        drainFastFeedAfterPinnedMessageCommit(groupIdentity, groupIdRaw)
        return enqueued
    }
}
