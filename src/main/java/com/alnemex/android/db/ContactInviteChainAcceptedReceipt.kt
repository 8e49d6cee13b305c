/*
 * Immutable record of an accepted invite: peer, request key, outbox entry, transaction and time.
 */
package com.alnemex.android.db

data class ContactInviteChainAcceptedReceipt(
    val inviteId: String,
    val peerAddress: String,
    val requestKey: String,
    val outboxId: Long,
    val outboxCreatedAtMillis: Long,
    val submittedTxId: String,
    val acceptedAtMillis: Long,
)
