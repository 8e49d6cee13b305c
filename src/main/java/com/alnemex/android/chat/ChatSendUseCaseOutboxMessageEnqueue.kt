package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.db.bindOutboundTimelineMediaPostimage
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import kotlin.jvm.internal.Ref
import java.util.Locale

/**
 * Results are passed back through the localMessageId and durableTxId refs as well as the returned
 * outbox row.
 */
internal class ChatSendUseCaseOutboxMessageEnqueue(
  private val chatSendUseCase: ChatSendUseCase,
  private val authorityDatabase: AlneMexDatabase,
  private val conversation: ConversationEntity,
  private val normalizedPayload: String,
  private val contactInviteChainReservation: ContactInviteChainReservationSpec?,
  private val exactOwner: ProcessOwnedSendExpectedOwner,
  private val trackLocally: Boolean,
  private val controlCreatedAtMillis: Long?,
  private val idempotencyCreatedAtMillis: Long?,
  private val createdAtMillis: Long,
  private val parsedLocalPayload: ParsedAlneMexChatPayload,
  private val outboxPayload: String,
  private val outboxPayloadType: String,
  private val localMessageId: Ref.ObjectRef<Long?>,
  private val outboundSenderAddress: String,
  private val usesBoundIdentityRoute: Boolean,
  private val wireRecipientAddress: String,
  private val storedWallet: StoredWallet,
  private val durableTxId: Ref.ObjectRef<String?>,
  private val localMediaPostimage: TimelineLocalMediaPostimage?,
  private val onLocalMessagePreparedBeforeCommit: (Long) -> Unit,
) {
  suspend fun enqueue(): OutboxMessageEntity {
    // Admission is checked before any read or write below.
    chatSendUseCase.requireDirectSendAdmission(
      authorityDatabase = authorityDatabase,
      conversation = conversation,
      payload = normalizedPayload,
      contactInviteChainReservation = contactInviteChainReservation,
      expectedOwner = exactOwner,
      trackLocally = trackLocally,
      controlCreatedAtMillis = controlCreatedAtMillis,
    )
    // Only idempotent sends look for an earlier accepted attachment chain at the same conversation
    // and createdAtMillis. On a match, its ids are reused and no new local message, outbox row or
    // route is written.
    if (idempotencyCreatedAtMillis != null) {
      val existingInboxMessages = chatSendUseCase.messageRepository.messagesAtConversationTime(
        conversationId = conversation.id,
        createdAtMillis = createdAtMillis,
      )
      val existingOutboxMessages = chatSendUseCase.outboxRepository.messagesAtConversationTime(
        conversationId = conversation.id,
        createdAtMillis = createdAtMillis,
      )
      val accepted = matchAcceptedAttachmentChainResume(
        conversation = conversation,
        normalizedPayload = normalizedPayload,
        localPayloadType = parsedLocalPayload.payloadType,
        outboxPayload = outboxPayload,
        outboxPayloadType = outboxPayloadType,
        createdAtMillis = createdAtMillis,
        inboxMessages = existingInboxMessages,
        outboxMessages = existingOutboxMessages,
      )
      if (accepted != null) {
        localMessageId.element = accepted.localMessageId
        durableTxId.element = accepted.durableTxId
        localMediaPostimage?.let { image ->
          bindOutboundTimelineMediaPostimage(
            database = authorityDatabase,
            protocol = "direct",
            messageId = accepted.localMessageId.toString(),
            postimage = image,
            source = "accepted_attachment_chain",
          )
        }
        // The callback fires on the resume path too, so the caller receives the accepted local id
        // either way.
        onLocalMessagePreparedBeforeCommit(accepted.localMessageId)
        return accepted.outboxMessage
      }
    }
    if (trackLocally) {
      localMessageId.element = chatSendUseCase.messageRepository.insertMessage(
        conversationId = conversation.id,
        sender = outboundSenderAddress,
        content = normalizedPayload,
        messageType = parsedLocalPayload.payloadType,
        direction = "outbound",
        createdAtMillis = createdAtMillis,
      )
    }
    val outboxMessage = contactInviteChainReservation?.let { reservation ->
      check(!trackLocally) { "contact_invite_chain_must_be_control_payload" }
      chatSendUseCase.outboxRepository.reserveContactInviteChainPayload(
        inviteId = reservation.inviteId,
        requestKey = reservation.requestKey,
        conversationId = conversation.id,
        recipient = conversation.peerAddress,
        encryptedPayload = outboxPayload,
        payloadType = outboxPayloadType,
        createdAtMillis = createdAtMillis,
        requestBinding = reservation.requestBinding,
      ).outboxMessage
    } ?: chatSendUseCase.outboxRepository.enqueueEncryptedPayload(
      conversationId = conversation.id,
      recipient = conversation.peerAddress,
      encryptedPayload = outboxPayload,
      payloadType = outboxPayloadType,
      createdAtMillis = createdAtMillis,
    )
    if (trackLocally) {
      // Tracked sends bump updatedAtMillis to the message time and unarchive the conversation.
      chatSendUseCase.conversationRepository.upsertConversation(
        conversationId = conversation.id,
        peerAddress = conversation.peerAddress,
        alias = conversation.alias,
        createdAtMillis = conversation.createdAtMillis,
        updatedAtMillis = createdAtMillis,
        archived = false,
      )
    }
    // A route is only persisted when it differs from the conversation's default peer/wallet pair.
    if (
      usesBoundIdentityRoute &&
      !(
        wireRecipientAddress.trim().lowercase(Locale.ROOT) ==
          conversation.peerAddress.trim().lowercase(Locale.ROOT) &&
          outboundSenderAddress.trim().lowercase(Locale.ROOT) ==
            storedWallet.address.trim().lowercase(Locale.ROOT)
        )
    ) {
      // The route store is nullable, and no route row is written without it. The route keeps the
      // conversation peer as its recipient and records the wire address separately.
      chatSendUseCase.identityOutboxRouteStore?.persist(
        outboxMessageId = outboxMessage.id,
        conversationId = conversation.id,
        routeRecipientAddress = conversation.peerAddress,
        wireRecipientAddress = wireRecipientAddress,
        senderAddress = outboundSenderAddress,
        createdAtMillis = createdAtMillis,
      )
    }
    // Media binding and the callback run only for a positive local id. The id stays null when
    // trackLocally is false and no accepted chain was found.
    localMessageId.element?.takeIf { value -> value > 0L }?.let { localId ->
      localMediaPostimage?.let { image ->
        bindOutboundTimelineMediaPostimage(
          database = authorityDatabase,
          protocol = "direct",
          messageId = localId.toString(),
          postimage = image,
          source = "accepted_attachment_chain",
        )
      }
      onLocalMessagePreparedBeforeCommit(localId)
    }
    return outboxMessage
  }
}
