/*
 * Shows the attachment model's action text as a plain Text in the caller's foreground colour,
 * invoked with the RowScope of the enclosing row.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class AttachmentBubbleActionLabel(
    private val model: ChatAttachmentBubbleModel,
    private val foreground: Color,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = model.actionText,
            color = foreground,
        )
    }
}
