/*
 * Pointer-input handler for an attachment bubble: a long press opens the message's action menu,
 * and a tap opens the attachment through the model's open request.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.alnemex.android.db.MessageEntity

internal class AttachmentBubbleTapGestures(
    private val onOpenActionMenu: (MessageEntity) -> Unit,
    private val message: MessageEntity,
    private val model: ChatAttachmentBubbleModel,
    private val onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // A tap does nothing when canTriggerAction is false or openRequest is null, while a long
        // press always reaches the action menu.
        scope.detectTapGestures(
            onLongPress = {
                onOpenActionMenu(message)
            },
            onTap = {
                if (!model.canTriggerAction) return@detectTapGestures
                model.openRequest?.let(onOpenAttachment)
            },
        )
    }
}
