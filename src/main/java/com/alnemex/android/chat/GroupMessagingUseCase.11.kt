package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.groups.GroupsFastFeedFeatureFlags
import com.alnemex.android.groups.GroupsFastFeedJoinRequestAdminUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import java.util.Locale
import java.util.UUID

internal class GroupMessagingUseCase(
    private val database: AlneMexDatabase,
    private val groupRepository: GroupRepository,
    private val deviceIdProvider: () -> String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun rejectFastFeedJoinRequest(
        group: GroupConversationEntity,
        request: GroupsFastFeedJoinRequestSummary,
    ): Boolean {
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        val binding = requireGroupAccount0Binding()
        val actor = binding.address
        // Only the group's creator may reject, compared trimmed and case-insensitively; an empty
        // actor address returns false instead of throwing.
        if (actor.isEmpty() || !group.createdBy.orEmpty().trim().equals(actor, ignoreCase = true)) {
            return false
        }
        val signer = groupAccount0Signer(binding)
        // Any failure in the remote state update or the local delete yields false. The local row
        // is deleted only after the remote update returns.
        return runCatching {
            GroupsFastFeedJoinRequestAdminUseCase().updateJoinRequestState(
                groupId = group.groupId,
                requestId = request.requestId,
                newState = "rejected",
                actorAddress = actor,
                deviceId = deviceIdProvider(),
                signCanonical = signer,
            )
            database.groupFastFeedJoinRequestDao().deleteForRequester(
                groupId = group.groupId,
                requesterWallet = request.requesterWallet.trim().lowercase(Locale.US),
            )
        }.map { true }.getOrDefault(false)
    }

    suspend fun declineInvite(
        groupId: String,
        walletAddress: String?,
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val actor = requireGroupAccount0Sender(walletAddress, binding)
        val now = nowMillis()
        val existing = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
        // If the repository returns no updated row, the existing group is used.
        val updated = groupRepository.declineInvite(groupId, actor, now) ?: existing
        // Recipients come from the group as it was before the decline, excluding the decliner.
        val recipients = normalizedGroupAddresses(
            listOfNotNull(
                existing.pendingInviteFromAddress,
                existing.createdBy,
            ).filterNot { it.equals(actor, ignoreCase = true) },
        )
        val eventId = "group_decline_${UUID.randomUUID()}"
        val payload = AlneMexGroupPayload.build(
            type = "group_decline_v1",
            groupId = updated.groupId,
            eventId = eventId,
            name = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(updated.groupId, updated.name),
            createdBy = updated.createdBy,
            creatorAddress = actor,
            members = groupRepository.listParticipants(updated.groupId).map { it.address },
            createdAtMillis = now,
        )
        // The event is recorded locally before any delivery is attempted.
        groupRepository.recordOutboundGroupSystemEvent(updated, actor, eventId, payload, now)
        // Falls back to direct delivery to the inviter and creator when the fast feed append fails.
        val enqueued = try {
            appendPayloadToFastFeed(
                payload = payload,
                groupId = updated.groupId,
                eventId = eventId,
                messageType = "group_invite_decline_v2",
                relaySourceRole = "admin",
                senderAddress = actor,
                createdAtMillis = now,
            )
            // A successful fast feed append leaves nothing in the outbox.
            emptyList()
        } catch (error: Throwable) {
            // With no one to deliver to directly, the fast feed failure is rethrown.
            if (recipients.isEmpty()) throw error
            enqueuePayloadForRecipients(payload, recipients, now).outboxMessages
        }
        return EnqueuedGroupAction(
            outboxMessages = enqueued,
            wallet = loadWallet(binding),
            group = updated,
        )
    }

    companion object
}
