/*
 * Groups the inputs for storing one inbound direct message: the wake payload and envelope, the
 * conversation and address fields, the fallback payloads for deleted and unknown peers, the
 * received time, the optional attachment metadata and a visible-activity flag.
 */
package com.alnemex.android.fast

internal data class FastInboundDirectMaterializationRequest(
    val wake: FastPushWakePayload,
    val envelope: FastMessageEnvelope,
    val conversationId: String,
    val peerAddress: String,
    val senderAddress: String,
    val receiverAddress: String,
    val localWalletAddress: String,
    val localPreviewText: String?,
    val deletedPeerPayload: String,
    val unknownPeerPayload: String,
    val payloadType: String,
    val receivedAtMillis: Long,
    val attachmentMetadata: FastAttachmentMetadata?,
    val recordsVisiblePeerActivity: Boolean,
)
