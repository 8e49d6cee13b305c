/*
 * An accepted live invite response is proven either by a fast message id or by a chain dispatch id
 * with an outbox id.
 */
package com.alnemex.android.chat

sealed interface ContactInviteLiveAcceptedResponseProof {
    data class Fast(val fastMessageId: String) : ContactInviteLiveAcceptedResponseProof
    data class Chain(
        val dispatchId: String,
        val outboxId: Long,
    ) : ContactInviteLiveAcceptedResponseProof
}
