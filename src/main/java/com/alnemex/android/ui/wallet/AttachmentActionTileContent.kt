/*
 * Draws one attachment action tile: an icon area above a single-line label, centred in a column.
 * The compact flag switches every size, padding and text style between a tight and a regular
 * layout. The enabled flag only dims the badge background and the label; it does not block input.
 * A drawable resource, if given, takes precedence over the vector icon.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alnemex.android.ui.theme.AlneMexCyan

/**
 * Holds the tile's inputs; tint is applied only to the vector icon, because the drawable is drawn
 * in its own colours.
 */
private class AttachmentActionTileContent(
    private val compact: Boolean,
    private val enabled: Boolean,
    private val label: String,
    private val drawableRes: Int?,
    private val contentDescription: String,
    private val icon: ImageVector?,
    private val tint: Color,
) {
    @Composable
    operator fun invoke() {
        // Compact tiles get no side padding and 2dp top and bottom, against 6dp and 8dp in the
        // regular layout.
        Column(
            modifier = Modifier.padding(
                horizontal = if (compact) 0.dp else 6.dp,
                vertical = if (compact) 2.dp else 8.dp,
            ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Compact mode uses a plain 48dp box. Regular mode uses a 30dp cyan badge at alpha
            // 0.12, or 0.05 when disabled; a 999dp corner radius exceeds the 15dp half-width, so
            // the badge is a full circle.
            Box(
                modifier = if (compact) {
                    Modifier.size(48.dp)
                } else {
                    Modifier
                        .size(30.dp)
                        .background(
                            color = AlneMexCyan.copy(alpha = if (enabled) 0.12f else 0.05f),
                            shape = RoundedCornerShape(999.dp),
                        )
                },
                contentAlignment = Alignment.Center,
            ) {
                // A drawable resource wins over a vector icon; with neither the box stays empty.
                when {
                    // Color.Unspecified leaves the drawable's own colours untouched; it is 44dp
                    // inside the 48dp compact box or 21dp in the 30dp badge.
                    drawableRes != null -> Icon(
                        painter = painterResource(id = drawableRes),
                        contentDescription = contentDescription,
                        modifier = Modifier.size(if (compact) 44.dp else 21.dp),
                        tint = Color.Unspecified,
                    )
                    // The vector icon is drawn smaller than the drawable, 34dp or 20dp, and is
                    // coloured with tint.
                    icon != null -> Icon(
                        imageVector = icon,
                        contentDescription = contentDescription,
                        modifier = Modifier.size(if (compact) 34.dp else 20.dp),
                        tint = tint,
                    )
                }
            }
            // The gap between icon and label is 1dp in compact mode and 5dp otherwise.
            Spacer(modifier = Modifier.height(if (compact) 1.dp else 5.dp))
            // Filling the width lets TextAlign.Center centre the label under the icon; one line
            // with an ellipsis truncates long labels.
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                style = if (compact) {
                    // Compact text shrinks labelSmall to 8.5sp with a 9.5sp line height to fit the
                    // small tile.
                    MaterialTheme.typography.labelSmall.copy(fontSize = 8.5.sp, lineHeight = 9.5.sp)
                } else {
                    MaterialTheme.typography.labelMedium
                },
                color = Color.White.copy(alpha = if (enabled) 0.88f else 0.38f),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
