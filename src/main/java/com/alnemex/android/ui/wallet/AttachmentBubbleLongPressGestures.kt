/*
 * Pointer-input handler that reacts only to long presses, passing the bound message to the
 * action-menu callback; plain taps trigger nothing here.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.alnemex.android.db.MessageEntity

private class AttachmentBubbleLongPressGestures(
    private val onOpenActionMenu: (MessageEntity) -> Unit,
    private val message: MessageEntity,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onLongPress = {
                onOpenActionMenu(message)
            },
        )
    }
}
