/*
 * Answers a fast contact-invite control payload for one conversation. A payload without text leads
 * to a queued delete acknowledgement and a scheduled outbox drain. A payload with text is sent
 * directly through the fast bootstrap use case, logged as a diagnostic entry either way, and
 * turned into an exception when the broker did not accept it.
 */
package com.alnemex.android.fast

import android.content.Context

import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.ConversationControlPayload
import com.alnemex.android.chat.AlneMexOutboxBackgroundDrainWorker
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.wallet.WalletRepository

internal suspend fun enqueueFastContactInviteControl(
  payload: ConversationControlPayload,
  context: Context,
  database: AlneMexDatabase,
) {
  val applicationContext = context.applicationContext
  val conversationRepository = ConversationRepository(database)
  // When no stored conversation exists, an entity is built from the payload's id and peer address,
  // stamped with the current time and with no last-message time.
  val conversation =
    database.conversationDao().get(payload.conversationId)
      ?: ConversationEntity(
        id = payload.conversationId,
        peerAddress = payload.peerAddress,
        alias = null,
        createdAtMillis = System.currentTimeMillis(),
        lastMessageAtMillis = null,
      )
  // Without a plaintext body the control is answered with a delete acknowledgement.
  if (payload.plaintext.isNullOrBlank()) {
    val walletRepository = WalletRepository(applicationContext, database)
    ChatSendUseCase(
        walletRepository = walletRepository,
        messageRepository = MessageRepository(database),
        outboxRepository = OutboxRepository(database),
        conversationRepository = conversationRepository,
        contactRequestRepository = ContactRequestRepository(database),
      )
      .enqueueMessageDeleteAck(
        conversation = conversation,
        targetTxId = payload.targetTxId,
        actorAddress = payload.actorAddress,
      )
    // The acknowledgement is only placed in the outbox, so the drain worker is then scheduled to
    // process it.
    AlneMexOutboxBackgroundDrainWorker.enqueue(
      applicationContext,
      "fast_contact_invite_response_enqueued",
      0L,
    )
    return
  }

  // Any exception from the send becomes a null result, so the log entry below is still written and
  // the failure surfaces afterwards through the check.
  val result =
    runCatching {
        val walletRepository = WalletRepository(applicationContext, database)
        FastContactInviteBootstrapUseCase(walletRepository)
          .sendContactControl(
            conversation = conversation,
            payload = payload.plaintext,
          )
      }
      .getOrNull()
  // With a null result every field in the details prints as null and no txId is recorded, so a
  // WARN entry full of nulls marks a send that threw.
  DiagnosticLogRepository(database).log(
    level = if (result?.isUsable == true) "INFO" else "WARN",
    category = "fast_push",
    event = "fast_contact_invite_control_response_sent",
    conversationId = conversation.id,
    details =
      "type=${payload.type}; accepted=${result?.accepted}; deduped=${result?.deduped}; targetCount=${result?.targetCount}",
    txId = result?.fastMessageId,
  )
  check(result?.isUsable == true) {
    "Fast contact control response was not accepted by the broker."
  }
}
