/*
 * Draws a filled stop icon for the chat composer draft, sized from the shared presentation's
 * iconSizeDp.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

internal class StopIconContent(
    private val presentation: ChatComposerDraftPresentation,
) {
    @Composable
    operator fun invoke() {
        // Uses the same content description and tint as MicIconContent, so the two icons differ
        // only in the glyph shown.
        Icon(
            Icons.Filled.Stop,
            alnemexText("Sprachnachricht"),
            modifier = Modifier.size(presentation.iconSizeDp.dp),
            tint = Color(0xFFFF453A),
        )
    }
}
