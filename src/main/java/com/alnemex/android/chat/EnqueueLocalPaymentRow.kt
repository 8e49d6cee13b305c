/*
 * Records an outgoing payment locally in a fixed order: an admission check, then the local message
 * row, then the outbox row, then the conversation timestamp. The admission check runs before any
 * write, so no row exists yet when it runs. The same sentAtMillis stamps the message, the outbox
 * row and the conversation's last message time.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity

/**
 * Returns the queued outbox entity. amountSompi goes through toULong, so a negative value turns
 * into a very large unsigned amount instead of failing.
 */
internal suspend fun ChatSendUseCase.enqueueLocalPaymentRow(
    database: AlneMexDatabase,
    durableConversation: ConversationEntity,
    expectedOwner: ProcessOwnedSendExpectedOwner,
    storedWallet: StoredWallet,
    paymentJson: String,
    sentAtMillis: Long,
    paymentWire: String,
    amountSompi: Long,
    feeMultiplier: Double?,
    changeOutputCount: Int,
    exactSweep: ResolvedExactSweepPayment?
): OutboxMessageEntity {
    // Called with an empty normalized payload, no reservation and no control timestamp, because
    // the payment content itself is not passed to this check.
    requireDirectSendAdmission(
        database = database,
        conversation = durableConversation,
        normalizedPayload = "",
        reservation = null,
        expectedOwner = expectedOwner,
        trackLocally = true,
        controlCreatedAtMillis = null
    )
    // The local copy keeps the plaintext payment JSON. The outbox row carries only the paymentWire
    // form.
    messageRepository.insertMessage(
        conversationId = durableConversation.id,
        senderAddress = storedWallet.address,
        payload = paymentJson,
        payloadType = "alnemex/payment",
        direction = "outbound",
        createdAtMillis = sentAtMillis
    )
    // An exact sweep carries its own binding, so no change output count is sent with it.
    val outboxPayload = recipientOutboxPayload(
        transportPayloadHex = paymentWire,
        recipientAmountSompi = amountSompi.toULong(),
        minimumFeeMultiplier = feeMultiplier,
        changeOutputCount = changeOutputCount.takeIf { exactSweep == null },
        exactSweepBinding = exactSweep?.binding
    )
    // The outbox row uses kind kasia/payment-v1, which differs from the local message kind
    // alnemex/payment.
    val entity = outboxRepository.enqueueEncryptedPayload(
        conversationId = durableConversation.id,
        peerAddress = durableConversation.peerAddress,
        payload = outboxPayload,
        payloadType = "kasia/payment-v1",
        createdAtMillis = sentAtMillis
    )
    // Moves the conversation's last message time to the send time.
    conversationRepository.upsertConversation(
        id = durableConversation.id,
        peerAddress = durableConversation.peerAddress,
        alias = durableConversation.alias,
        createdAtMillis = durableConversation.createdAtMillis,
        lastMessageAtMillis = sentAtMillis
    )
    // This is the outbox row from enqueueEncryptedPayload, captured before the conversation
    // upsert; the local message row is not returned.
    return entity
}
