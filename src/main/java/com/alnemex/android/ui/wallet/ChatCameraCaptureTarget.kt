/*
 * Bundles everything needed to finish a chat camera capture: where the photo or video is written,
 * its file metadata, and the caption, wallet and reply context taken before the camera opened. The
 * destination is either a direct conversation or a group, and the derived properties below read it
 * back by its type.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.io.File

data class ChatCameraCaptureTarget(
    val captureSessionId: String,
    val outputUri: Uri,
    val localFile: File,
    val fileName: String,
    val mimeType: String,
    val kind: ChatCameraCaptureKind,
    val destination: ChatCameraCaptureDestination,
    val captionSnapshot: ChatAttachmentCaptionSnapshot,
    val walletProvenance: ChatWalletProvenance,
    val replySnapshot: AlneMexReplyReferenceSnapshot?
) {
    /**
     * Wraps the conversation in a Direct destination, so callers for direct chats need not build
     * one themselves.
     */
    constructor(
        captureSessionId: String,
        outputUri: Uri,
        localFile: File,
        fileName: String,
        mimeType: String,
        kind: ChatCameraCaptureKind,
        conversation: ConversationEntity,
        captionSnapshot: ChatAttachmentCaptionSnapshot,
        walletProvenance: ChatWalletProvenance,
        replySnapshot: AlneMexReplyReferenceSnapshot?
    ) : this(
        captureSessionId,
        outputUri,
        localFile,
        fileName,
        mimeType,
        kind,
        ChatCameraCaptureDestination.Direct(conversation),
        captionSnapshot,
        walletProvenance,
        replySnapshot
    )

    val directConversation: ConversationEntity?
        get() = (destination as? ChatCameraCaptureDestination.Direct)?.conversation
    /**
     * Throws IllegalStateException for a group destination, so check directConversation first when
     * the destination may not be Direct.
     */
    val conversation: ConversationEntity
        get() = checkNotNull(directConversation) { "Camera target is not a direct chat" }
    val groupId: String?
        get() = (destination as? ChatCameraCaptureDestination.Group)?.groupId
}
