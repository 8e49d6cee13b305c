/*
 * Runs the direct-send enqueue step as one call to the send authority's mutate, under the
 * operation name "direct_local_enqueue". It builds a ChatSendUseCaseOutboxMessageEnqueue from its
 * own constructor values and passes that object's enqueue as the mutation block. It returns the
 * outbox row the block produces. The two Ref holders for the local message id and the durable
 * transaction id are passed through as the same objects. Whatever the block writes into them is
 * therefore visible to whoever created them.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import kotlin.jvm.internal.Ref

/**
 * Holds every input of a single direct send, in the same order the enqueue block takes them. Each
 * enqueue call builds a new block object and hands only its enqueue reference to mutate. The class
 * therefore keeps no state of its own beyond these constructor values. Calling enqueue again runs
 * the whole block again, starting with the admission check.
 */
private class ChatSendUseCaseOutboxMessageAuthority(
  private val sendAuthority: ProcessOwnedSendAuthority,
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
  // Admission, idempotency reads, local insert, outbox enqueue and route
  // persistence all run inside one send-authority mutation.
  suspend fun enqueue(): OutboxMessageEntity =
    sendAuthority.mutate(
      operation = "direct_local_enqueue",
      block = ChatSendUseCaseOutboxMessageEnqueue(
        chatSendUseCase = chatSendUseCase,
        authorityDatabase = authorityDatabase,
        conversation = conversation,
        normalizedPayload = normalizedPayload,
        contactInviteChainReservation = contactInviteChainReservation,
        exactOwner = exactOwner,
        trackLocally = trackLocally,
        controlCreatedAtMillis = controlCreatedAtMillis,
        idempotencyCreatedAtMillis = idempotencyCreatedAtMillis,
        createdAtMillis = createdAtMillis,
        parsedLocalPayload = parsedLocalPayload,
        outboxPayload = outboxPayload,
        outboxPayloadType = outboxPayloadType,
        localMessageId = localMessageId,
        outboundSenderAddress = outboundSenderAddress,
        usesBoundIdentityRoute = usesBoundIdentityRoute,
        wireRecipientAddress = wireRecipientAddress,
        storedWallet = storedWallet,
        durableTxId = durableTxId,
        localMediaPostimage = localMediaPostimage,
        onLocalMessagePreparedBeforeCommit = onLocalMessagePreparedBeforeCommit,
      )::enqueue,
    )
}
