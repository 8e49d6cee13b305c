/*
 * Draws a badge's label as a composable function object, so an instance can be passed straight
 * into a Surface content slot. The source string is passed through PulseV2Text.localized before it
 * is shown.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PulseV2StatusBadgeText(private val source: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The single line with ellipsis stops long localized labels from making the badge taller,
        // and the padding sets how far the pill extends around the text.
        Text(
            text = PulseV2Text.localized(source),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = PulseV2NeutralIcon,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
