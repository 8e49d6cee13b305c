/*
 * Bundles a camera capture's destination, caption, wallet provenance and optional reply into one
 * immutable value.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

/**
 * As a data class, equality and copy() cover all four fields, including a null replySnapshot.
 */
data class ChatCameraCaptureRequest(
    val destination: ChatCameraCaptureDestination,
    val captionSnapshot: ChatAttachmentCaptionSnapshot,
    val walletProvenance: ChatWalletProvenance,
    val replySnapshot: AlneMexReplyReferenceSnapshot?
)
