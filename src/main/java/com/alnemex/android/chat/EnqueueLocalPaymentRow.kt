package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity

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
    // Admission runs first, with an empty payload and a prepared state required, so a failed check
    // leaves no rows written.
    requireDirectSendAdmission(
        durableDatabase = database,
        durableConversation = durableConversation,
        payload = "",
        kind = null,
        expectedOwner = expectedOwner,
        requirePrepared = true,
        null
    )
    // The plaintext payment JSON becomes the local outbound message; only the wire form goes to
    // the outbox.
    messageRepository.upsertMessage(
        conversationId = durableConversation.id,
        walletAddress = storedWallet.address,
        payload = paymentJson,
        kind = "alnemex/payment",
        direction = "outbound",
        sentAtMillis = sentAtMillis
    )
    // An exact sweep carries its own binding, so no change output count is sent with it.
    val outboxPayload = recipientOutboxPayload(
        paymentWireHex = paymentWire,
        targetOutputSompi = amountSompi,
        feeMultiplier = feeMultiplier,
        changeOutputCount = changeOutputCount.takeIf { exactSweep == null },
        exactSweepBinding = exactSweep?.binding
    )
    // The outbox row uses kind kasia/payment-v1, which differs from the local message kind
    // alnemex/payment.
    val entity = outboxRepository.enqueueEncryptedPayload(
        conversationId = durableConversation.id,
        peerAddress = durableConversation.peerAddress,
        payload = outboxPayload,
        kind = "kasia/payment-v1",
        createdAtMillis = sentAtMillis
    )
    // Moves the conversation's update time to the send time and always writes pinned as false.
    conversationRepository.upsertConversation(
        id = durableConversation.id,
        peerAddress = durableConversation.peerAddress,
        alias = durableConversation.alias,
        createdAtMillis = durableConversation.createdAtMillis,
        updatedAtMillis = sentAtMillis,
        pinned = false
    )
    return entity
}
