package com.alnemex.android.chat

import android.util.Log

import com.alnemex.android.db.ContactInviteChainRequestBinding
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReceiptState
import com.alnemex.android.ui.wallet.ContactRequestKasBalanceState
import com.alnemex.android.wallet.WalletRepository

import org.json.JSONObject

import java.util.concurrent.CancellationException

/**
 * Returns NotReceipt for non-JSON content or a type without "receipt". Returns Applied when
 * nothing usable can be stored. Returns PendingTarget when storeReceipt refuses any target.
 */
internal suspend fun applyInternalReceiptPayload(
    content: String,
    retryMissingTargets: Boolean = true,
    storeReceipt: suspend (targetTxId: String, receiptState: String) -> Boolean
): InternalReceiptApplyOutcome {
    val json = runCatching { JSONObject(content) }.getOrElse {
        return InternalReceiptApplyOutcome.NotReceipt
    }
    val type = json.optString("type").trim().lowercase()
    if (!type.contains("receipt")) return InternalReceiptApplyOutcome.NotReceipt

    val targetTxIds = internalReceiptTargets(json)
    // Keys are tried in this order. The first key whose value canonicalises wins, so a valid
    // "state" is ignored if "receiptState" is valid.
    val receiptState = listOf("receiptState", "state", "status")
        .asSequence()
        .mapNotNull { key -> AlneMexReceiptState.canonical(json.optString(key)) }
        .firstOrNull()

    if (targetTxIds.isEmpty() || receiptState == null) {
        return InternalReceiptApplyOutcome.Applied
    }
    // With retries disabled, storeReceipt is never called, yet the payload still counts as
    // Applied.
    if (!retryMissingTargets) {
        return InternalReceiptApplyOutcome.Applied
    }

    // map runs before all, so storeReceipt is called for every target even after one returns
    // false.
    val stored = targetTxIds
        .map { targetTxId -> storeReceipt(targetTxId, receiptState) }
        .all { it }
    return if (stored) InternalReceiptApplyOutcome.Applied else InternalReceiptApplyOutcome.PendingTarget
}

private fun internalReceiptTargets(json: JSONObject): List<String> {
    val fromScalar = listOf("targetTxId", "target_tx_id", "target")
        .mapNotNull { key -> json.optString(key).trim().takeIf { it.isNotEmpty() } }
    val fromArray = buildList {
        listOf("targetTxIds", "target_tx_ids", "targets").forEach { key ->
            val values = json.optJSONArray(key) ?: return@forEach
            for (index in 0 until values.length()) {
                values.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
            }
        }
    }
    // Array targets come before scalar ones. Lowercasing happens before validation, so uppercase
    // hex is accepted. distinct keeps the first occurrence.
    return (fromArray + fromScalar)
        .map(String::lowercase)
        .filter(::isValidChainReceiptTarget)
        .distinct()
}

/**
 * Accepts exactly 64 lowercase hex characters (32 bytes). A 63-character id, or one containing
 * 'g', is rejected.
 */
private fun isValidChainReceiptTarget(targetTxId: String): Boolean {
    return targetTxId.length == 64 && targetTxId.all { char ->
        char in '0'..'9' || char in 'a'..'f'
    }
}

/**
 * Only a Funded balance uses the chain; every other state falls back to Fast.
 */
internal fun selectMessageDeleteAckTransport(
    balanceState: ContactRequestKasBalanceState
): MessageDeleteAckTransport {
    return if (balanceState == ContactRequestKasBalanceState.Funded) {
        MessageDeleteAckTransport.Chain
    } else {
        MessageDeleteAckTransport.Fast
    }
}

internal suspend fun dispatchConversationControlPayload(
    control: ConversationControlPayload,
    conversation: ConversationEntity,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    contactPreferencesStore: ContactChatPreferencesStore? = null,
    logTag: String,
    onChainEnqueued: () -> Unit = {}
) {
    val plaintext = control.plaintext
    // Non-blank plaintext always goes by chain, even when the transport is Fast.
    when {
        !plaintext.isNullOrBlank() ||
            control.transport != MessageDeleteAckTransport.Fast -> {
            val chainUseCase = ChatSendUseCase(
                wallet = walletRepository,
                messages = MessageRepository(database),
                outbox = OutboxRepository(database),
                conversations = ConversationRepository(database),
                contactRequests = ContactRequestRepository(database),
                contactPreferences = contactPreferencesStore
            )
            // Blank plaintext means a bare delete acknowledgement; otherwise the plaintext is sent
            // as a contextual payload.
            val payload = if (plaintext.isNullOrBlank()) {
                chainUseCase.enqueueMessageDeleteAck(
                    conversation,
                    control.targetTxId,
                    control.actorAddress
                )
            } else {
                chainUseCase.enqueueContextualPayload(
                    conversation = conversation,
                    plaintext = plaintext,
                    queueForAppBuild = false
                )
            }
            onChainEnqueued()
        }
        else -> {
            try {
                FastTextSendUseCase(walletRepository, database).sendMessageDeleteAck(
                    conversation = conversation,
                    targetTxId = control.targetTxId,
                    actorAddress = control.actorAddress
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Failures of the fast acknowledgement are only logged.
                Log.w(logTag, "Fast delete acknowledgement deferred target=${control.targetTxId.take(16)}", error)
            }
        }
    }
}

/**
 * Throws IllegalStateException when the live response spec is absent or the plaintext is blank.
 * The message is stamped with the response time, not the current time.
 */
internal suspend fun prepareLiveAcceptedChainResponse(
    control: ConversationControlPayload,
    conversation: ConversationEntity,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    contactPreferencesStore: ContactChatPreferencesStore? = null
): ContactInviteLiveAcceptedResponseProof.Chain {
    val responseSpec = control.liveResponse
        ?: throw IllegalStateException("contact_invite_live_response_spec_missing")
    // Whitespace-only plaintext counts as missing.
    val plaintext = control.plaintext?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalStateException("contact_invite_live_response_payload_missing")
    val chainUseCase = ChatSendUseCase(
        wallet = walletRepository,
        messages = MessageRepository(database),
        outbox = OutboxRepository(database),
        conversations = ConversationRepository(database),
        contactRequests = ContactRequestRepository(database),
        contactPreferences = contactPreferencesStore
    )
    val payload = chainUseCase.enqueueContextualPayload(
        conversation = conversation,
        plaintext = plaintext,
        queueForAppBuild = false,
        createdAtMillis = responseSpec.respondedAtMillis,
        senderAlias = ContextualAliasPolicy.contactRequestInboxAlias(control.peerAddress),
        chainContactInviteSpec = ContactInviteChainReservationSpec(
            chainDispatchId = responseSpec.chainDispatchId,
            requestKey = responseSpec.requestKey,
            binding = ContactInviteChainRequestBinding.ExistingIncomingLive
        )
    )
    return ContactInviteLiveAcceptedResponseProof.Chain(
        chainDispatchId = responseSpec.chainDispatchId,
        outboxMessageId = payload.outboxMessage.id
    )
}

/**
 * Returns the first key whose trimmed value is non-empty, or null. Absent keys read as empty.
 */
internal fun JSONObject.firstNonBlank(vararg keys: String): String? {
    return keys.asSequence()
        .map { key -> optString(key).trim() }
        .firstOrNull(String::isNotEmpty)
}

internal fun isDeleteTargetMedia(message: MessageEntity): Boolean {
    // A pending delete is checked by a substring in its raw payload instead of being parsed.
    return if (message.payloadType.trim().equals("alnemex/delete-pending", ignoreCase = true)) {
        message.payload.contains("Anhang", ignoreCase = true)
    } else {
        AlneMexChatPayload.parse(message.payload).isMedia
    }
}
