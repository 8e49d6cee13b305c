package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.ChainDeleteAckTargetAuthority
import com.alnemex.android.chat.ChainDeleteAckTargetState
import com.alnemex.android.chat.ContextualMessageLocalIngestor
import com.alnemex.android.chat.DeterministicRouteBootstrapper
import com.alnemex.android.chat.isDeleteTargetMedia
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.push.DeliveredMessageNotificationDismissal
import com.alnemex.android.push.DeliveredMessageNotificationIdentityPolicy
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletRepository
import org.json.JSONObject
import java.util.Locale

internal object FastPushWakeIngestor {
    // Applies an internal control payload carried inline by a fast wake push
    // (avatar controls, contact invites, deletes and delete acks). Returns an
    // outcome tag, or null when the payload is not handled here.
    private suspend fun applyFastInlineInternalControl(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        conversationId: String,
        walletAddress: String,
        parsedText: String,
        senderContext: AuthenticatedFastSenderContext?,
        directChatOperationToken: DirectChatLocalAuthorityToken?,
        nowMs: Long,
    ): String? {
        // A payload that fails to parse is not handled here, so the caller gets null rather than
        // an outcome tag.
        val parsed = runCatching { AlneMexChatPayload.parse(parsedText) }.getOrNull() ?: return null
        if (parsed.kind != AlneMexChatPayloadKind.Internal) return null
        // The raw JSON is parsed a second time because avatar routing uses the untrimmed,
        // case-sensitive "type" field, while later branches use the normalized parsed type.
        val root = runCatching { JSONObject(parsedText) }.getOrNull() ?: return null
        val rawType = root.optString("type")
        if (isProfileAvatarV2FastRoutedControlType(rawType)) {
            val sender = senderContext
            // An avatar control needs a sender proof bound to this exact wake: the same
            // fastMessageId, an internal payload, and wire sender and recipient that match the
            // wake wallets, ignoring case. Any mismatch returns a rejection tag, not null.
            if (
                sender == null ||
                sender.fastMessageId != wake.fastMessageId ||
                sender.payloadKind != "internal" ||
                !sender.wireSenderAddress.equals(wake.fromWallet, ignoreCase = true) ||
                !sender.wireRecipientAddress.equals(wake.toWallet, ignoreCase = true)
            ) return "avatar_v2_sender_proof_required"
            // The peer address is lowercased with Locale.US so the per-peer operation key does not
            // depend on the device locale.
            val peerAddress = database.conversationDao().get(conversationId)?.peerAddress
                ?.trim()?.lowercase(Locale.US) ?: return "avatar_v2_conversation_missing"
            // Avatar controls run inside the peer operation keyed by the normalized address. Only
            // "alnemex_capability_ack_v1" sets acceptedOnly.
            return DirectChatPeerAuthorityRuntime.withPeerOperation(
                peerAddress,
            ) {
                applyFastInlineControlOperation(
                    database = database,
                    conversationId = conversationId,
                    peerAddress = peerAddress,
                    operationToken = directChatOperationToken,
                    context = context,
                    wake = wake,
                    parsedText = parsedText,
                    senderContext = senderContext,
                    acceptedOnly = rawType == "alnemex_capability_ack_v1",
                    root = root,
                    walletAddress = walletAddress,
                )
            }
        }
        val type = parsed.type?.trim()?.lowercase(Locale.US) ?: return null
        // A blank target becomes null, so it reports a missing target instead of looking up an
        // empty id.
        val targetTxId = parsed.targetTxId?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)

        if (type == "fast_contact_invite_bootstrap_ack") {
            // When the gate drops the ack, no route is persisted and no push refresh is queued.
            if (!FastContactInviteBootstrapAckGate.shouldDrop()) {
                DeterministicRouteBootstrapper.persistForPeer(
                    context = context,
                    database = database,
                    walletRepository = WalletRepository(context.applicationContext, database),
                    peerAddress = wake.fromWallet,
                    reason = "fast_contact_invite_bootstrap_ack",
                    true,
                    true,
                )
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context,
                    reason = "fast_contact_invite_bootstrap_ack",
                    force = true,
                )
                return "contact_invite_bootstrap_ack_received"
            }
            return "contact_invite_feature_disabled"
        }
        val messageRepository = FastMessageRepository(database)
        if (ContactRequestPayloadCodec.isContactRequestType(type)) {
            val payload = ContactRequestPayloadCodec.parse(parsedText)
            if (shouldDropContactInviteV2(database, payload)) return "contact_invite_feature_disabled"
            // The digest is passed only when the sender context matches this wake, including its
            // payloadKind. Otherwise the ingestor gets a null expected digest.
            val parseProof = senderContext?.takeIf {
                it.fastMessageId == wake.fastMessageId &&
                    it.payloadKind == "internal" &&
                    it.wireSenderAddress.equals(wake.fromWallet, ignoreCase = true) &&
                    it.wireRecipientAddress.equals(wake.toWallet, ignoreCase = true) &&
                    it.payloadKind == wake.payloadKind
            }?.signedEnvelopeDigest
            val ingested = ContextualMessageLocalIngestor(
                context = context.applicationContext,
                contactRepository = ContactRepository(database),
                conversationRepository = ConversationRepository(database),
                messageRepository = MessageRepository(database),
                receiptRepository = MessageReceiptRepository(database),
                contactRequestRepository = ContactRequestRepository(database),
                contactRequestQuarantineRepository = ContactRequestQuarantineRepository(database),
                contactInviteControlEnqueuer = fastContactInviteControlEnqueuer(context, database),
                liveAcceptedResponsePreparer = fastLiveAcceptedResponsePreparer(context, database),
                kasiaPayloadDecryptor = { null },
            ).ingestFastContactInviteControl(
                text = parsedText,
                localAddress = walletAddress,
                peerAddress = wake.fromWallet,
                conversationId = conversationId,
                fastMessageId = wake.fastMessageId,
                atMillis = nowMs,
                expectedSignedEnvelopeDigest = parseProof,
            )
            if (ingested) {
                val appContext = context.applicationContext
                DeterministicRouteBootstrapper.persistForPeer(
                    context = context,
                    database = database,
                    walletRepository = WalletRepository(appContext, database),
                    peerAddress = wake.fromWallet,
                    reason = "fast_contact_invite_control",
                    true,
                    true,
                )
                // An accepted contact request response gets its own refresh reason. Every other
                // invite control shares the generic reason.
                val acceptedResponse = payload is ContactRequestResponsePayload &&
                    ContactRequestStatus.canonical(payload.status) == ContactRequestStatus.Accepted
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context,
                    reason = if (acceptedResponse) {
                        "fast_contact_request_response_accepted"
                    } else {
                        "fast_contact_invite_control"
                    },
                    force = true,
                )
                return "contact_invite_ingested"
            }
            // A contact control that was not ingested returns null, unlike the delete branches,
            // which always return a tag.
            return null
        }
        if (type == "msg_delete_v1" || type == "message_delete_v1") {
            val target = targetTxId ?: return "delete_missing_target"
            val message = messageRepository.getByFastMessageId(target) ?: return "delete_missing_target"
            val authorizedActor = FastDeleteActorPolicy.isAuthorized(
                actorAddress = root.optString("actorAddress").ifBlank { root.optString("actor_address") },
                wrapperSender = wake.fromWallet,
                localAddress = walletAddress,
                peerAddress = conversationId,
                message = message,
            )
            val currentState = message.payloadKind.trim().lowercase(Locale.US)
            // A message already marked delete-pending or delete-confirmed is rejected. A repeated
            // delete-received is accepted: it is marked again and the ack is sent again.
            if (!authorizedActor || currentState == "delete-pending" || currentState == "delete-confirmed") return "delete_rejected"
            val duplicate = currentState == "delete-received"
            // The repository lookup runs only when the payload kind does not already mark the
            // message as media.
            val deleteIsMedia = if (isFastMediaPayloadKind(message.payloadKind)) true else {
                messageRepository.isMediaMessage(message.fastMessageId)
            }
            // If the mutation was not durable, the notification is not dismissed and no ack is
            // sent.
            if (!fastDeleteMutationWasDurable(
                    messageRepository.markDeleteForEveryoneReceived(message.fastMessageId, deleteIsMedia),
                )) return "delete_authority_unavailable"
            DeliveredMessageNotificationDismissal.dismiss(
                context = context,
                notificationKey = DeliveredMessageNotificationIdentityPolicy.directKey(
                    message.fastMessageId,
                ),
            )
            // Each field is written in both camelCase and snake_case, matching the readers in this
            // file, which accept either spelling.
            val ack = JSONObject()
                .put("type", "msg_delete_ack_v1")
                .put("targetTxId", message.fastMessageId)
                .put("target_tx_id", message.fastMessageId)
                .put("actorAddress", walletAddress)
                .put("actor_address", walletAddress)
                .put("acknowledgedAt", nowMs)
                .put("acknowledged_at", nowMs)
                .toString()
            // A failed ack send is only logged. The local delete is already durable, so the
            // outcome stays delete_received.
            runCatching {
                FastTextSendUseCase(
                    walletRepository = WalletRepository(context.applicationContext),
                    database = database,
                ).sendInlineText(
                    conversationId = ConversationEntity(
                        conversationId,
                        wake.fromWallet,
                        null,
                        nowMs,
                        nowMs,
                    ),
                    text = ack,
                    p3Enabled = false,
                )
            }.onFailure {
                Log.w("AlneMexFastWake", "Failed to send Fast delete ack id=${message.fastMessageId}", it)
            }
            return if (duplicate) "delete_received_idempotent" else "delete_received"
        }
        if (type == "msg_delete_ack_v1" || type == "message_delete_ack_v1") {
            val target = targetTxId ?: return "delete_ack_missing_target"
            val actor = root.optString("actorAddress").ifBlank { root.optString("actor_address") }
            val message = messageRepository.getByFastMessageId(target)
            // With no fast message for the target, the ack is matched against a chain message by
            // tx id.
            if (message == null) {
                val legacyRepository = MessageRepository(database)
                val chainMessage = legacyRepository.getByTxId(target) ?: return "delete_ack_missing_target"
                val legacyTargetState = ChainDeleteAckTargetAuthority.authorize(
                    targetTxId = target,
                    actorAddress = actor,
                    wrapperSender = wake.fromWallet,
                    localAddress = walletAddress,
                    peerAddress = conversationId,
                    chainMessage,
                    true,
                ) ?: return "delete_ack_rejected"
                // An already confirmed chain delete returns the idempotent tag without writing
                // again.
                if (legacyTargetState == ChainDeleteAckTargetState.Confirmed) return "delete_ack_received_idempotent"
                // Zero or fewer updated rows means the confirmation did not apply.
                if (legacyRepository.markDeleteForEveryoneConfirmed(
                        txHash = target,
                        peerAddress = conversationId,
                        localAddress = walletAddress,
                        targetIsMedia = isDeleteTargetMedia(chainMessage),
                        expectedCreatedAtMillis = chainMessage.createdAtMillis,
                    ) <= 0) return "delete_ack_authority_unavailable"
                return "delete_ack_received"
            }
            val state = message.payloadKind.trim().lowercase(Locale.US)
            // Because && binds tighter than ||, the ack is rejected if the actor is not authorized
            // or if the state is neither delete-pending nor delete-confirmed.
            if (!FastDeleteActorPolicy.isAckAuthorized(
                    actorAddress = actor,
                    wrapperSender = wake.fromWallet,
                    localAddress = walletAddress,
                    peerAddress = conversationId,
                    message = message,
                ) ||
                state != "delete-pending" && state != "delete-confirmed"
            ) return "delete_ack_rejected"
            val duplicate = state == "delete-confirmed"
            val isMedia = messageRepository.isMediaMessage(message.fastMessageId)

            val mutation = messageRepository.markDeleteForEveryoneConfirmed(
                fastMessageId = message.fastMessageId,
                isMediaMessage = isMedia,
            )
            // A non-durable mutation is tolerated only for a duplicate, since that message is
            // already confirmed.
            if (!fastDeleteMutationWasDurable(mutation) && !duplicate) return "delete_ack_authority_unavailable"
            return if (duplicate) "delete_ack_received_idempotent" else "delete_ack_received"
        }
        return null
    }
}
