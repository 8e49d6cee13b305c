/*
 * Describes a direct contextual push hint waiting to be sent, with its transaction, peer,
 * conversation and outbox links plus bookkeeping for retry attempts and claim leases.
 */
package com.alnemex.android.chat

/**
 * Unless given, createdAtMillis comes from the wall clock at construction, while attempts,
 * lastAttemptAtMillis and the claim and lease times start at zero.
 */
internal data class PendingDirectContextualPushHint(
    val txId: String,
    val peerAddress: String,
    val payload: String,
    val alias: String,
    val payloadBytes: Int,
    val payloadKind: String?,
    val eventType: String = "contextual",
    val amount: String? = null,
    val amountSompi: String? = null,
    val conversationId: String?,
    val messageId: Long?,
    val outboxCreatedAtMillis: Long? = null,
    val outboxPayloadType: String? = null,
    val senderAddress: String? = null,
    val wireRecipientAddress: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val lastAttemptAtMillis: Long = 0L,
    val attempts: Int = 0,
    val attemptClaimId: String? = null,
    val attemptClaimedAtMillis: Long = 0L,
    val attemptLeaseExpiresAtMillis: Long = 0L,
    val transportStartedAtMillis: Long? = null,
) {
    /**
     * Built fresh on each read from the payload, alias, size, kind, event type and amount fields
     * only, leaving out addressing, outbox and attempt data.
     */
    val hint: DirectContextualPushHint
        get() = DirectContextualPushHint(
            payload = payload,
            alias = alias,
            payloadBytes = payloadBytes,
            payloadKind = payloadKind,
            eventType = eventType,
            amount = amount,
            amountSompi = amountSompi,
        )
}
