/*
 * Asks the chat attachment controller to resolve the action's attachment into the cache, and
 * returns its nullable file unchanged.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal suspend fun firstFrameMedia(
    chatAttachmentController: ChatAttachmentController,
    action: SqlAttachmentActionDescriptor,
): File? {
    return chatAttachmentController.resolveExplicitChatAttachmentToCache(action)
}
