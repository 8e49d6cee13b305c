/*
 * Renders the list entry that leads to the archived chats. ArchivedEntryItem is itself a
 * composable item lambda: it counts the archived rows and hands that count, together with an open
 * action, to ChatArchiveEntryRow. Tapping the row passes true to setShowArchivedChats along with
 * the shared state it was given, so the surrounding list decides what to show from that state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGraphite

internal class ArchivedEntryItem(
    private val archivedRows: List<CombinedChatListRow>,
    private val showArchivedChatsState: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The count is just the list size, so an empty archive still shows the entry with 0.
        val archivedCount = archivedRows.size
        // Keyed on the state object, so the same click lambda survives recompositions and is
        // rebuilt only if a different state is passed in.
        val onOpenArchive = remember(showArchivedChatsState) {
            {
                setShowArchivedChats(
                    showArchivedChatsState,
                    true
                )
            }
        }
        ChatArchiveEntryRow(archivedCount, onOpenArchive)
    }
}

/** The entry to the archived chats, with how many there are. */
@Composable
private fun ChatArchiveEntryRow(archivedCount: Int, onOpenArchive: () -> Unit) {
    // Clickable comes before padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenArchive).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Archive, contentDescription = null, tint = AlneMexGraphite)
        // Weight 1 lets the label take the free width and pushes the count to the end of the row.
        Text(alnemexText("Archiv"), color = Color.White, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        Text(archivedCount.toString(), color = AlneMexGraphite, style = MaterialTheme.typography.labelMedium)
    }
}
