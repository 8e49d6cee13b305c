/*
 * Draws one group entry of the chat list as a single clickable row. The caller passes in the group
 * model and everything worked out elsewhere: pin state, avatar bitmap or label, join-request
 * count, whether manual sorting is on, and the move limits. The row only reads these values. Every
 * action leaves through the four callbacks, so pinning, reordering and opening all happen outside
 * this composable.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGraphite
import com.alnemex.android.ui.theme.AlneMexMint
import com.alnemex.android.ui.theme.AlneMexOnMint

/**
 * One group in the chat list, laid out like a direct chat row: avatar (bitmap, else label, else
 * the name's first letter), name, preview, unread count and open join requests; pin toggle, and
 * move buttons while the list is sorted by hand.
 */
@Composable
internal fun GroupConversationRow(
    group: GroupChatListRowModel,
    isPinnedGroup: Boolean,
    avatarBitmap: SqlCompactBitmap?,
    avatarLabel: String?,
    pendingJoinRequestCount: Int,
    isManualSort: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onTogglePin: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onOpen: () -> Unit,
) {
    // A null or blank name falls back to the first 12 characters of the group id, or the whole id
    // if it is shorter. For example, a null name with id "abcdef0123456789" shows "abcdef012345".
    val title = group.group.name?.takeIf { it.isNotBlank() } ?: group.group.groupId.take(12)
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An explicit avatarLabel wins over the title's first character, uppercased. If the title
        // is empty, the label is an empty string.
        ChatRowAvatar(avatarBitmap, avatarLabel ?: title.take(1).uppercase())
        // weight(1f) gives the text column whatever width is left after the avatar, badge and
        // buttons, so long names and previews are ellipsized instead of pushing the buttons off
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(group.previewText, color = AlneMexGraphite, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The join-request line appears only for a count above zero.
            if (pendingJoinRequestCount > 0) {
                Text(
                    alnemexText("%d Beitrittsanfragen", pendingJoinRequestCount),
                    color = AlneMexMint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The unread badge also needs a count above zero, and the count is shown in full with no
        // cap.
        if (group.unreadInboundCount > 0) {
            Box(
                modifier = Modifier.clip(CircleShape).background(AlneMexMint).padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(group.unreadInboundCount.toString(), color = AlneMexOnMint, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The pin button is always present. Its tint and content description switch with
        // isPinnedGroup.
        IconButton(onClick = onTogglePin, modifier = Modifier.size(32.dp)) {
            Icon(
                Icons.Filled.PushPin,
                contentDescription = alnemexText(if (isPinnedGroup) "Loesen" else "Anheften"),
                tint = if (isPinnedGroup) AlneMexMint else AlneMexGraphite.copy(alpha = 0.5f),
            )
        }
        // The move buttons exist only under manual sort. canMoveUp and canMoveDown disable them
        // rather than hide them, so the row keeps the same layout.
        if (isManualSort) {
            IconButton(onClick = onMoveUp, enabled = canMoveUp, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = alnemexText("Nach oben"), tint = AlneMexGraphite)
            }
            IconButton(onClick = onMoveDown, enabled = canMoveDown, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = alnemexText("Nach unten"), tint = AlneMexGraphite)
            }
        }
    }
}
