package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import java.util.UUID

class GroupMessagingUseCase(
    internal val groupRepository: GroupRepository,
    private val nowMillis: () -> Long,
) {
    companion object

    // Updates the group's participants locally, announces the new member list and invites the newly added members.
    suspend fun updateParticipants(
        group: GroupConversationEntity,
        ownerAddress: String,
        participantAddresses: List<String>,
    ): EnqueuedGroupAction {
        val groupAccount0Binding = requireGroupAccount0Binding()
        val senderAddress = requireGroupAccount0Sender(ownerAddress, groupAccount0Binding)
        val requestedMembers = normalizedGroupAddresses(participantAddresses + senderAddress)
        // Read before the local update so that serverVisibleMemberUpdates can compare the old and
        // new participant lists.
        val previousParticipants = groupRepository.listParticipants(group.groupId)
        // Members who left or declined do not count as active, so requesting them again makes them
        // added candidates who get a fresh invite.
        val previousMemberAddresses = normalizedGroupAddresses(
            previousParticipants
                .filter { !it.state.equals("left", ignoreCase = true) && !it.state.equals("declined", ignoreCase = true) }
                .map(GroupParticipantEntity::address),
        )
        val addedRecipients = GroupContactAdmissionPolicy.newCandidateAddresses(
            requestedAddresses = requestedMembers,
            ownerAddress = senderAddress,
            activeMemberAddresses = previousMemberAddresses,
        )
        // Both checks run before any local write, so a rejected candidate leaves the stored group
        // unchanged.
        requireConnectedGroupCandidates(addedRecipients)
        requireAlneMexCapable(requestedMembers.filterNot { it.equals(senderAddress, ignoreCase = true) })
        // One timestamp is shared by the local update, the event record, the payload and every
        // invite.
        val createdAtMillis = nowMillis()
        groupRepository.updateLocalGroupParticipants(
            group = group,
            ownerAddress = senderAddress,
            participantAddresses = requestedMembers,
            createdAtMillis = createdAtMillis,
        )
        // If the group cannot be re-read, the caller's copy is used with the new timestamp.
        val updatedGroup = groupRepository.getGroup(group.groupId) ?: group.copy(createdAtMillis = createdAtMillis)
        val serverVisibleMemberUpdates = serverVisibleMemberUpdates(
            previous = previousParticipants,
            next = groupRepository.listParticipants(updatedGroup.groupId),
        )
        val messageId = "group_members_" + UUID.randomUUID().toString()
        val updatePayload = AlneMexGroupPayload.build(
            type = "group_members_v1",
            group_id = updatedGroup.groupId,
            message_id = messageId,
            group_name = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(
                updatedGroup.groupId,
                updatedGroup.name,
            ),
            owner_address = updatedGroup.createdBy,
            sender_address = senderAddress,
            participant_addresses = requestedMembers,
            created_at_millis = createdAtMillis,
        )
        groupRepository.recordOutboundGroupSystemEvent(
            group = updatedGroup,
            senderAddress = senderAddress,
            messageId = messageId,
            rawContent = updatePayload,
            createdAtMillis = createdAtMillis,
        )
        // These are requested members other than the sender who were already active. They receive
        // the update, not an invite.
        val alreadyAuthorizedRecipients = requestedMembers
            .filterNot { it.equals(senderAddress, ignoreCase = true) }
            .filter { requested -> addedRecipients.none { added -> added.equals(requested, ignoreCase = true) } }
        val updateFanoutFailure = runCatching {
            appendPayloadToFastFeed(
                payload = updatePayload,
                groupId = updatedGroup.groupId,
                messageId = messageId,
                messageType = "group_members_v2",
                senderAddress = senderAddress,
                senderAlias = "admin",
                createdAtMillis = createdAtMillis,
                memberUpdates = serverVisibleMemberUpdates,
            )
        }.exceptionOrNull()
        // A failed feed append is rethrown only when no existing member could receive the update
        // directly. Otherwise those members get it through the outbox. A successful append queues
        // nothing.
        val outgoingUpdateMessages = when {
            updateFanoutFailure == null -> emptyList()
            alreadyAuthorizedRecipients.isEmpty() -> throw updateFanoutFailure
            else -> enqueuePayloadForRecipients(
                payload = updatePayload,
                recipients = alreadyAuthorizedRecipients,
                createdAtMillis = createdAtMillis,
            ).outboxMessages
        }
        val wallet = loadWallet(groupAccount0Binding)
        for (recipient in addedRecipients) {
            // Each invite lists only the sender and that one recipient, not the full membership.
            val invitePayload = buildDirectGroupInvitePayload(
                group = updatedGroup,
                messageId = "group_invite_" + UUID.randomUUID().toString(),
                senderAddress = senderAddress,
                recipientAddress = recipient,
                participantAddresses = listOf(senderAddress, recipient),
                createdAtMillis = createdAtMillis,
            )
            val signedInvite = withEpochDeliveryFields(
                payload = invitePayload,
                groupId = updatedGroup.groupId,
                recipientAddress = recipient,
            )
            sendInviteViaFast(signedInvite, recipient, createdAtMillis)
        }
        return EnqueuedGroupAction(
            outgoingUpdateMessages,
            wallet,
            updatedGroup,
        )
    }
}
