/*
 * Draws the frame around an attachment draft's caption editor. It is a faintly white rounded box
 * whose padding grows when the presentation is spacious, with a dim placeholder label layered
 * under the caller's content while the caption is blank.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun ChatComposerAttachmentDraftFrame(
    draft: ChatComposerAttachmentDraft,
    presentation: ChatComposerDraftPresentation,
    content: @Composable () -> Unit,
) {
    // Padding is 10 by 8 dp when spacious and 8 by 5 dp otherwise. Top-start alignment keeps the
    // placeholder and the field's text on the same corner.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                .padding(
                    horizontal = if (presentation.spacious) 10.dp else 8.dp,
                    vertical = if (presentation.spacious) 8.dp else 5.dp,
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Placeholder shown underneath the text field while the caption is empty
        if (draft.caption.isBlank()) {
            Text(
                text = alnemexText("Nachricht"),
                color = Color.White.copy(alpha = 0.42f),
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Drawn after the placeholder, so it stacks on top of it in the Box.
        content()
    }
}
