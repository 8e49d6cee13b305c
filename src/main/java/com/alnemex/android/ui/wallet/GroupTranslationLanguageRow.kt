/*
 * Draws one choice in a translation-language list as a full-width rounded Surface whose onClick
 * makes the whole row tappable.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexMintGlow

/** One tappable language row; the selected row is tinted mint and bold. */
@Composable
internal fun GroupTranslationLanguageRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection changes only the fill (mint glow at alpha 0.22 versus white at 0.06) and the font
    // weight below it. The text stays white either way.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) AlneMexMintGlow.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f),
    ) {
        // The padding sits on the Text inside the Surface, so the padded area is also tappable.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
