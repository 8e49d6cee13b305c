/*
 * Two building blocks of the bubble UI, both in the mint accent over white text: a menu row made
 * of a symbol and a label, and the card that quotes a replied-to message.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * One tappable action in the bubble menu: a symbol and its label. A disabled row stays in place,
 * dimmed and not clickable.
 */
@Composable
internal fun ChatBubbleActionRow(
    label: String,
    icon: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The clickable comes before the padding, so the touch target includes the 8 and 10 dp
    // margins. When enabled is false, taps are ignored and alpha 0.4 dims the whole row, so the
    // row still keeps its place in the menu.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is plain text drawn in the accent colour, not a vector image, so callers pass a
        // character or symbol string.
        Text(icon, color = AlneMexMintGlow)
        Text(label, color = Color.White)
    }
}

/**
 * The quoted message: sender title over up to two lines of its text, or its attachment name.
 */
@Composable
internal fun ReplyQuoteCard(model: ChatReplyPreviewModel) {
    // The tinted background is applied before the padding, so the 12% accent fill covers the 10 dp
    // inset around both lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AlneMexMintGlow.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(10.dp),
    ) {
        Text(model.title, color = AlneMexMintGlow, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank body falls back to the attachment name, and a null name falls back to "", which
        // shows an empty second line.
        Text(
            model.body.ifBlank { model.attachmentName.orEmpty() },
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
