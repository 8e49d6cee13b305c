package com.alnemex.android.chat

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatSendUseCase(
    private val walletRepository: WalletRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    suspend fun enqueueRetractContactRequest(
        conversation: ConversationEntity,
        request: ContactRequestEntity
    ): EnqueuedContactRequestAction {
        require(request.direction == ContactRequestDirection.Outgoing.value) {
            "Nur ausgehende Anfragen koennen zurueckgezogen werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        // One timestamp feeds both the payload and the local update and activity times, so they
        // match.
        val timestampMillis = nowMillis()
        val payload = ContactRequestPayloadCodec.buildRetract(
            requestKey = request.requestKey,
            senderAddress = wallet.address,
            targetAddress = request.targetAddress,
            createdAtMillis = timestampMillis
        )
        val outboxMessage = enqueueContextualPayload(
            conversation = conversation,
            payloadJson = payload,
            countsAsMessage = false,
            contextualAlias = ContextualAliasPolicy.contactRequestInboxAlias(request.targetAddress)
        ).outboxMessage
        // This runs only after the retract payload is enqueued, so a failed enqueue leaves the
        // request pending. Without a repository, no local status change happens.
        contactRequestRepository?.upsert(
            request.copy(
                status = ContactRequestStatus.Retracted.value,
                updatedAtMillis = timestampMillis,
                activityAtMillis = timestampMillis,
                isUnread = false,
                lastError = null
            )
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(outboxMessage),
            wallet = wallet
        )
    }

    suspend fun enqueueMessageDeleteForEveryone(
        conversation: ConversationEntity,
        target: MessageEntity
    ): EnqueuedContextualChatPayload {
        // A null or blank txId normalizes to "" and is rejected.
        val targetTxId = target.txId?.trim()?.lowercase().orEmpty()
        require(targetTxId.isNotEmpty()) {
            "Nachricht ist noch nicht auf der Chain."
        }
        require(target.direction.equals("outbound", ignoreCase = true)) {
            "Nur eigene Nachrichten koennen fuer alle geloescht werden."
        }
        // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms, and a message exactly 24 hours old
        // still passes. A createdAtMillis later than now gives a negative difference, which also
        // passes.
        require(nowMillis() - target.createdAtMillis <= 24 * 60 * 60 * 1000L) {
            "Loeschen fuer alle ist nur innerhalb von 24 Stunden moeglich."
        }
        val targetPayloadType = target.payloadType.trim().lowercase()
        // The type is trimmed and lowercased first, so " AlneMex/Payment" is rejected too. Rejecting
        // "alnemex/delete-" types keeps delete payloads themselves from being deleted.
        require(
            targetPayloadType != "alnemex/payment" &&
                targetPayloadType != "alnemex/handshake" &&
                !targetPayloadType.startsWith("alnemex/delete-")
        ) {
            "Payments und Handshakes werden nicht fuer alle geloescht."
        }
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        val deletedAtMillis = nowMillis()
        // Each field is written under both a camelCase and a snake_case key with the same value,
        // so a reader looking up either spelling finds it.
        val payload = JSONObject()
            .put("type", "msg_delete_v1")
            .put("targetTxId", targetTxId)
            .put("target_tx_id", targetTxId)
            .put("deletedAt", deletedAtMillis)
            .put("deleted_at", deletedAtMillis)
            .put("actorAddress", wallet.address)
            .put("actor_address", wallet.address)
            .toString()
        // The payload is enqueued before the local effect is applied, so if enqueueing throws, the
        // stored message stays unchanged.
        val enqueued = enqueueContextualPayload(
            conversation = conversation,
            payloadJson = payload,
            countsAsMessage = false
        )
        // Applies the deletion to the locally stored message as well.
        withContext(Dispatchers.IO) {
            target.applyDeleteForEveryoneEffect(
                this@ChatSendUseCase,
                targetTxId
            )
        }
        return enqueued
    }

    suspend fun enqueueMessageDeleteAck(
        conversation: ConversationEntity,
        targetTxId: String,
        actorAddress: String
    ): EnqueuedContextualChatPayload {
        val normalizedTargetTxId = targetTxId.trim().lowercase()
        require(normalizedTargetTxId.isNotEmpty()) {
            "Ziel-Transaktion fehlt."
        }
        val normalizedActorAddress = actorAddress.trim()
        require(normalizedActorAddress.isNotEmpty()) {
            "ACK-Wallet fehlt."
        }
        val acknowledgedAtMillis = nowMillis()
        // The ack goes to the deleting actor's address rather than to a recipient chosen from the
        // conversation.
        return enqueueContextualPayload(
            conversation = conversation,
            payloadJson = JSONObject()
                .put("type", "msg_delete_ack_v1")
                .put("targetTxId", normalizedTargetTxId)
                .put("target_tx_id", normalizedTargetTxId)
                .put("actorAddress", normalizedActorAddress)
                .put("actor_address", normalizedActorAddress)
                .put("acknowledgedAt", acknowledgedAtMillis)
                .put("acknowledged_at", acknowledgedAtMillis)
                .toString(),
            countsAsMessage = false,
            recipientAddress = normalizedActorAddress
        )
    }

}
