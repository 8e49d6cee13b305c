/*
 * Draws one chat search result per lazy-list slot. The item lambda looks up the result at the
 * index, remembers a click callback for it and renders the row. It adds an inset divider under
 * every row but the last. The row shows a circular initial badge, a title-and-time line, and a
 * two-line kind-and-snippet line. The last-row test measures searchResults, while the row itself
 * reads from items.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexGraphite
import com.alnemex.android.ui.theme.AlneMexPanelHigh

class ChatsTabSearchItemContent(
    private val items: List<ChatSearchResultModel>,
    private val callbacks: ChatsTabCallbacks,
    private val searchResults: List<ChatSearchResultModel>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val result = items[index]
        // The remember is keyed on callbacks and result, so the same lambda is reused across
        // recompositions until either changes, and the row does not get a new onClick each pass.
        val onClick = remember(callbacks, result) { { callbacks.onSearchResultClick(result) } }
        ChatSearchResultRow(
            result,
            onClick,
        )
        // No divider after the last search result
        if (index < searchResults.lastIndex) {
            // The 68.dp start inset matches the text column: 16.dp row padding + 40.dp badge +
            // 12.dp spacing. With three results, lastIndex is 2, so dividers appear only under
            // indices 0 and 1.
            HorizontalDivider(
                modifier = Modifier.padding(start = 68.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
            )
        }
    }
}

/** One search hit: the chat's initial, its title and time, and the kind and snippet of the message. */
@Composable
private fun ChatSearchResultRow(result: ChatSearchResultModel, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 40.dp circle holds the result's initial, centred.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(AlneMexPanelHigh),
            contentAlignment = Alignment.Center,
        ) {
            Text(result.avatarText, color = Color.White)
        }
        // weight(1f) gives the text column all the width left after the badge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title is weighted and ellipsized to one line, so the unweighted time label
                // is measured first and keeps its space.
                Text(
                    result.title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(result.timeLabel, color = AlneMexGraphite, style = MaterialTheme.typography.labelSmall)
            }
            // Kind and snippet are joined by a middle dot and clipped to two lines.
            Text(
                "${result.kindLabel} · ${result.snippet}",
                color = AlneMexGraphite,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
