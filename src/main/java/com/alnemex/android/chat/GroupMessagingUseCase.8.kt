package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GroupMessagingUseCase(
    private val groupRepository: GroupRepository,
    private val walletRepository: WalletRepository,
    private val appContext: Context?,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
        suspend fun sendGroupDeleteForEveryone(
        groupId: String,
        senderAddress: String,
        message: GroupMessageEntity
    ): EnqueuedGroupAction {
        val groupIdentity = requireGroupAccount0Binding()
        val normalizedSender = requireGroupAccount0Sender(senderAddress, groupIdentity)
        val targetMessageId = groupMessageDeleteTarget(message)
            ?: throw IllegalArgumentException("Nachricht ist lokal noch nicht referenzierbar.")

        if (!message.direction.trim().equals("outbound", ignoreCase = true)) {
            throw IllegalArgumentException("Nur eigene Nachrichten koennen fuer alle geloescht werden.")
        }
        if (message.isSystem) {
            throw IllegalArgumentException("Systemnachrichten koennen nicht geloescht werden.")
        }
        // The window is 86,400,000 ms; the comparison is strict, so a message exactly 24 hours old
        // can still be deleted.
        if (nowMillis() - message.createdAtMillis > 24L * 60L * 60L * 1000L) {
            throw IllegalArgumentException("Loeschen fuer alle ist nur innerhalb von 24 Stunden moeglich.")
        }

        val messageType = message.payloadType.trim().lowercase(Locale.US)
        if (messageType.startsWith("alnemex/internal-")) {
            throw IllegalArgumentException("Interne Gruppennachrichten werden nicht geloescht.")
        }

        // A payload that fails to parse counts as not internal, so only the type prefix above can
        // block it.
        val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
        if (parsed?.isInternal() == true) {
            throw IllegalArgumentException("Interne Gruppennachrichten werden nicht geloescht.")
        }

        val deletePayload = AlneMexChatPayload.buildDeletePayload(targetMessageId)
        return sendGroupPayload(
            groupId = groupId,
            senderAddress = normalizedSender,
            payload = deletePayload
        )
    }

        suspend fun acceptInvite(
        groupId: String,
        walletAddress: String
    ): EnqueuedGroupAction {
        val groupIdentity = requireGroupAccount0Binding()
        val account0Wallet = requireGroupAccount0Sender(walletAddress, groupIdentity)
        groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
        val allMembers = groupRepository.listParticipants(groupId)
            .filter { it.state.equals("joined", true) }
            .map { it.address }
        val recipients = normalizedGroupAddresses(
            allMembers.filter { !it.equals(account0Wallet, ignoreCase = true) }
        )
        // Runs the rejoin while holding the pinned send authority of the group identity.
        val action: suspend () -> EnqueuedGroupAction = {
            withPinnedSendAuthority(groupIdentity) { sendAuthority ->
                acceptInviteUnderAuthority(groupId, account0Wallet, groupIdentity, sendAuthority, recipients)
            }
        }
        // With no other joined members there are no peers to scope, so the rejoin runs without the
        // peer-operations wrapper.
        val out = if (recipients.isEmpty()) {
            action()
        } else {
            DirectChatPeerAuthorityRuntime.withPeerOperations(identities = recipients, block = action)
        }
        // Without a context the push refresh is skipped; the rejoin result is unaffected.
        appContext?.let {
            AlneMexPushRegistrationRefreshWorker.enqueue(
                context = it,
                reason = "group_rejoin",
                forceRefresh = true
            )
        }
        // This runs on both paths, after the rejoin has been committed.
        drainFastFeedAfterPinnedMessageCommit(
            groupIdentity = groupIdentity,
            groupId = groupId
        )
        return out
    }

        internal suspend fun acceptInviteUnderAuthority(
        groupId: String,
        account0Wallet: String,
        groupIdentity: WalletGroupAccount0Binding,
        sendAuthority: ProcessOwnedSendAuthority,
        expectedRecipients: List<String>
    ): EnqueuedGroupAction {
        // The binding is checked again because it may have changed between the caller's read and
        // acquiring the send authority.
        if (requireGroupAccount0Binding().route != groupIdentity.route) {
            throw IllegalStateException("group_account0_binding_changed")
        }
        val now = nowMillis()
        // A fresh id on every call means a retried rejoin produces a new join message, not a
        // repeat of the old one.
        val acceptedMessageId = "group_join_${UUID.randomUUID()}"
        val prepared = sendAuthority.mutate("group_accept_prepare") {
            val currentGroup = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
            val actualRecipients = normalizedGroupAddresses(
                groupRepository.listParticipants(currentGroup.groupId)
                    .filter { it.state.equals("joined", ignoreCase = true) }
                    .map { it.address }
                    .filter { !it.equals(account0Wallet, ignoreCase = true) }
            )
            // Membership is read again under the send authority; if it no longer matches the list
            // used to set up the peer operations, the rejoin aborts instead of announcing to a
            // different set of wallets.
            if (actualRecipients != expectedRecipients) {
                throw IllegalStateException("group_rejoin_recipients_changed")
            }
            val payload = AlneMexGroupPayload.build(
                type = "group_join_v1",
                groupId = currentGroup.groupId,
                messageId = acceptedMessageId,
                name = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(currentGroup.groupId, currentGroup.name),
                admin = currentGroup.createdBy,
                sender = account0Wallet,
                wallets = normalizedGroupAddresses(actualRecipients + account0Wallet),
                sentAtMillis = now
            )
            currentGroup to payload
        }
        val (currentGroup, payload) = prepared
        var committedGroup: GroupConversationEntity? = null
        val memberList = JSONArray()
            .put(JSONObject().put("wallet", account0Wallet).put("state", "joined"))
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
            committedGroup = commitGroupRejoin(
                groupId,
                expectedRecipients,
                account0Wallet,
                now,
                acceptedMessageId,
                prepared
            )
        }
        // Only the commit callback sets committedGroup, so a fast-feed append that never runs it
        // ends in an error here, not a null group.
        val rejoinedGroup = committedGroup ?: error("group_rejoin_commit_missing")
        return EnqueuedGroupAction(emptyList(), loadWallet(groupIdentity), rejoinedGroup)
    }

    companion object
}
