/*
 * Draws a short status label as black bold text on a rounded fill, with the fill colour chosen by
 * tone. A separate spoken label can replace the visible text for accessibility.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.ui.theme.AlneMexWarning

/**
 * Each tone carries its theme colour, and the pill reads this colour directly as its fill.
 */
internal enum class AlneMexStatusTone(val color: Color) {
    Positive(AlneMexMintGlow),
    Warning(AlneMexWarning),
    Error(AlneMexError),
}

/** A small rounded label whose colour tells its tone. */
@Composable
internal fun AlneMexStatusPill(
    text: String,
    tone: AlneMexStatusTone,
    modifier: Modifier = Modifier,
    semanticLabel: String = text,
) {
    // The semantics label defaults to the visible text, but callers can pass a fuller description.
    // Padding comes after the background, so the coloured fill surrounds the text with 8dp at the
    // sides and 3dp above and below.
    Text(
        text = text,
        color = Color.Black,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        modifier = modifier
            .semantics { contentDescription = semanticLabel }
            .clip(RoundedCornerShape(10.dp))
            .background(tone.color)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
