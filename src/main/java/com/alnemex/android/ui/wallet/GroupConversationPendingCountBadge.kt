/*
 * Draws the pending join-request count as small, bold, white single-line text, meant to sit inside
 * a badge.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost

internal class GroupConversationPendingCountBadge(
    private val pendingJoinRequestCount: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Counts above 99 are capped, so 150 shows as "99", while values of 99 or less are shown
        // unchanged.
        Text(
            text = pendingJoinRequestCount.coerceAtMost(99).toString(),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
        )
    }
}
