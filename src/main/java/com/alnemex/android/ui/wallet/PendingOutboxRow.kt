/*
 * Draws a right-aligned, translucent bubble for an outbox message from just two model fields: the
 * body text and the pending outbox state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

/** The compact outbound row of a message still waiting in the outbox: its text and its state. */
@Composable
internal fun PendingOutboxRow(model: ChatMessageRowModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Width is capped at 280dp. The background comes before the padding so the tint also
        // covers the padded area.
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // A blank body is left out, so the bubble can hold only the state line.
            if (model.bodyText.isNotBlank()) Text(model.bodyText, color = Color.White)
            // Without pendingOutbox, the generic sending text is shown.
            Text(
                model.pendingOutbox?.description ?: alnemexText("Wird gesendet..."),
                color = Color.White.copy(alpha = 0.66f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
