/*
 * Draws a filled microphone icon for the chat composer draft, sized from the shared presentation's
 * iconSizeDp.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

internal class MicIconContent(
    private val presentation: ChatComposerDraftPresentation,
) {
    /**
     * Calling an instance emits the icon in the current composition, with alnemexText supplying
     * its content description.
     */
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Mic,
            alnemexText("Sprachnachricht"),
            modifier = Modifier.size(presentation.iconSizeDp.dp),
            tint = Color(0xFFFF453A),
        )
    }
}
