package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class GroupLifecycleHealth(
    val outboxPendingCount: Int,
    val inboxPendingCount: Int,
    val activeGroupCount: Int,
)

data class EnqueuedGroupAction(
    val outboxMessages: List<DispatchMessage>,
    val wallet: StoredWallet,
    val group: GroupConversationEntity,
    val outboundEntities: List<GroupMessageEntity> = emptyList(),
    val delayed: DelayedOutboundMessages? = null,
)

class GroupMessagingUseCase(
    internal val groupRepository: GroupRepository,
    internal val nowMillis: () -> Long,
) {
    companion object

    private suspend fun enqueuePayloadForRecipients(
        payload: String,
        recipients: List<String>,
        createdAtMillis: Long,
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val wallet = loadWallet(binding)
        // Sorted so the recipient order is deterministic.
        val normalized = recipients.normalizedGroupAddresses().sorted()
        // Without a key package server the payload goes out as indexer envelopes; otherwise it
        // goes through the fast message path.
        val outbound = if (localKeyPackageRefServer.isNullOrBlank()) {
            enqueueGroupIndexerEnvelopes(
                payload = payload,
                recipients = normalized,
                createdAtMillis = createdAtMillis,
                keyServerBase = null,
            ).dispatchMessages
        } else {
            // A payload that cannot be parsed is treated as a plain text group message.
            val payloadType = runCatching {
                AlneMexGroupPayload.parse(payload).payloadType
            }.getOrDefault("group_message_v1")
            enqueueFastGroupMessage(
                payload = payload,
                recipients = normalized,
                createdAtMillis = createdAtMillis,
                mailboxAudience = if (payloadType == "group_add_members_v1") "active" else "recipients",
                pushReason = if (payloadType == "group_add_members_v1") "group_membership_change" else "message",
                contentType = if (payloadType == "group_message_v1") "text" else "system",
                focusMessageId = null,
            ).outboxMessages
        }
        return EnqueuedGroupAction(
            outboundEntities = emptyList(),
            outboxMessages = outbound,
            wallet = wallet,
            group = requireNotNull(groupRepository.load(groupRepository.activeIdentityWallet ?: wallet.address, AlneMexGroupPayload.parse(payload).groupId)),
            delayed = null,
        )
    }

    // Records the departure, publishes the leave event to the group's fast feed and returns the
    // resulting outbox together with the loaded wallet.
    suspend fun leaveGroup(groupId: String, walletAddress: String): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val wallet = requireGroupAccount0Sender(walletAddress, binding)
        // One timestamp is shared by the leave record, the stored event and the payload.
        val leftAtMillis = nowMillis()
        // Read before leaving so the list still includes the leaver; the payload carries this full
        // list, while delivery uses the filtered copy below.
        val participants = groupRepository.listJoinedParticipantAddresses(groupId)
        val group = groupRepository.leaveGroup(groupId, wallet, leftAtMillis)
            ?: throw IllegalStateException("Gruppe fehlt.")
        // Compared case-insensitively so the leaver is excluded whatever the address casing.
        val recipients = participants
            .filterNot { it.equals(wallet, ignoreCase = true) }
            .normalizedGroupAddresses()
        val messageId = "group_leave_${UUID.randomUUID()}"
        val payload = AlneMexGroupPayload.build(
            payloadType = "group_leave_v1",
            groupId = group.groupId,
            eventId = messageId,
            name = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(group.groupId, group.name),
            createdBy = group.createdBy,
            sender = wallet,
            participants = participants,
            createdAtMillis = leftAtMillis,
        )
        // Stored locally before any delivery attempt, so the event remains even if both delivery
        // paths throw.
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
            )
            // On a successful append nothing is sent to members individually, so the outbox stays
            // empty.
            emptyList<DispatchMessage>()
        }.getOrElse { throwable ->
            if (recipients.isEmpty()) throw throwable
            // Only reached when other members remain; with none left, the fast feed failure is
            // rethrown.
            enqueuePayloadForRecipients(payload, recipients, leftAtMillis).outboxMessages
        }
        return EnqueuedGroupAction(
            outboxMessages = dispatchMessages,
            wallet = loadWallet(binding),
            group = group,
        )
    }
}
