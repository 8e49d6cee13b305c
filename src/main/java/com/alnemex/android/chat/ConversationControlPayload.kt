/*
 * Holds one conversation control message: its ids, type, optional text, transport and
 * live-response spec.
 */
package com.alnemex.android.chat

/**
 * Fields left unset default to empty strings, null, or Chain transport.
 */
internal data class ConversationControlPayload(
    val conversationId: String,
    val peerAddress: String,
    val type: String,
    val targetTxId: String = "",
    val actorAddress: String = "",
    val plaintext: String? = null,
    val transport: MessageDeleteAckTransport = MessageDeleteAckTransport.Chain,
    val liveResponse: ContactInviteLiveResponseDispatchSpec? = null
)
