/*
 * Draws a filled delete icon for the chat composer draft, sized from the shared presentation's
 * iconSizeDp.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

internal class DeleteIconContent(
    private val presentation: ChatComposerDraftPresentation,
) {
    /**
     * Calling an instance emits the icon in the current composition, reading iconSizeDp from
     * presentation on each call.
     */
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Delete,
            alnemexText("Entfernen"),
            modifier = Modifier.size(presentation.iconSizeDp.dp),
            tint = Color.White.copy(alpha = 0.72f),
        )
    }
}
