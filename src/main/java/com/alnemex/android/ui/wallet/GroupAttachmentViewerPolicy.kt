/*
 * Decides whether a group chat attachment opens in the internal fullscreen viewer.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexChatPayloadKind

object GroupAttachmentViewerPolicy {
    fun usesInternalFullscreenViewer(
        kind: AlneMexChatPayloadKind,
        mimeType: String?,
        fileName: String?
    ): Boolean {
        // Images and videos always qualify. File payloads qualify only when isPdfAttachment
        // accepts them, and every other kind returns false.
        return kind == AlneMexChatPayloadKind.Image ||
            kind == AlneMexChatPayloadKind.Video ||
            (kind == AlneMexChatPayloadKind.File && isPdfAttachment(mimeType, fileName))
    }
}
