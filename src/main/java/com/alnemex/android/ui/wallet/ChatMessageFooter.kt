/*
 * Lays out a bubble footer as one row: an optional route label, the timestamp, then an optional
 * status mark. Items pack towards the end for outbound messages and towards the start for inbound
 * ones. The status colour is chosen from the state's tone, where Read and Error have fixed theme
 * colours and Muted follows the caller's body colour.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexCyan
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexGraphite

/**
 * The bubble's footer line: route label, time and the status mark coloured by its tone. A narrow
 * layout leaves the footer at its own width instead of filling the bubble.
 */
@Composable
internal fun ChatMessageFooter(
    state: ChatMessageFooterState,
    isOutbound: Boolean,
    routeLabel: String,
    showBubbleFooter: Boolean = true,
    allowNarrowFooterLayout: Boolean = false,
    metadataColor: Color = AlneMexGraphite,
    bodyColor: Color = metadataColor,
) {
    // Returns before composing anything, so a hidden footer leaves no empty row or spacing in the
    // bubble.
    if (!showBubbleFooter) return
    // In the narrow layout the row only wraps its content, so the end or start packing has no
    // spare width to act on.
    Row(
        modifier = if (allowNarrowFooterLayout) Modifier else Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp, if (isOutbound) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank route label is left out entirely rather than taking a slot with its spacing.
        if (routeLabel.isNotBlank()) {
            Text(routeLabel, color = metadataColor, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
        Text(state.timestampLabel, color = metadataColor, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        // Without a status mark the row ends at the timestamp.
        state.statusMark?.let { mark ->
            Text(
                mark,
                color = when (state.statusTone) {
                    // Muted uses bodyColor, which defaults to metadataColor when the caller gives
                    // none.
                    ChatMessageStatusMarkTone.Muted -> bodyColor
                    ChatMessageStatusMarkTone.Read -> AlneMexCyan
                    ChatMessageStatusMarkTone.Error -> AlneMexError
                },
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
    }
}
