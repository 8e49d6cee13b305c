/*
 * Shows a rounded, full-width band with a message and a dismiss button. Its background is the
 * tone's colour at 18 percent opacity. The tone defaults to Error; Info uses the warning colour
 * and Success the mint colour. The band holds no state: dismissing only calls onDismiss, and the
 * caller must stop composing it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.ui.theme.AlneMexWarning

/**
 * A full-width status line above the content, tinted by its tone (an error unless told), with a
 * button that dismisses it.
 */
@Composable
internal fun StatusBand(
    text: String,
    tone: StatusBandTone = StatusBandTone.Error,
    onDismiss: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = when (tone) {
            StatusBandTone.Error -> AlneMexError
            StatusBandTone.Info -> AlneMexWarning
            StatusBandTone.Success -> AlneMexMintGlow
        }.copy(alpha = 0.18f),
    ) {
        // The end padding is small because the text button brings its own inner padding.
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight lets long text wrap in the space beside the button instead of pushing the
            // button off the row.
            Text(
                text = text,
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
            )
            TextButton(onClick = onDismiss) {
                AlneMexDismissButtonLabel()
            }
        }
    }
}
