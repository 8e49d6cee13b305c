/*
 * Renders the rows of the chat list. ConversationRow lays out one direct chat as a single
 * clickable row. Its title, identity line, preview, trailing text and avatar letter are all taken
 * once from buildChatListRowChromeState, and the avatar itself is drawn by
 * ConversationRowAvatarContent. The trailing time comes from chatListRowTimeLabel, which compares
 * the local day key of the last activity with that of the current clock. ChatRowAvatar is a
 * separate round avatar that shows a stored bitmap or a text label. The row keeps no state of its
 * own, so the caller must supply the pin state, the manual-sort mode and the move bounds, and it
 * receives every action through the callbacks.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGraphite
import com.alnemex.android.ui.theme.AlneMexMint
import com.alnemex.android.ui.theme.AlneMexOnMint
import com.alnemex.android.ui.theme.AlneMexPanelHigh

/**
 * One direct chat in the chat list over [buildChatListRowChromeState]: avatar
 * ([ConversationRowAvatarContent]), name, identity line, preview, time or open sends, and unread
 * count; pin toggle, and move buttons while the list is sorted by hand.
 */
@Composable
internal fun ConversationRow(
    row: ChatListRowModel,
    avatarBitmap: SqlCompactBitmap?,
    avatarEmoji: String?,
    isPinnedDirect: Boolean,
    isManualSort: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onTogglePin: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onSelect: () -> Unit,
) {
    // Title, identity line, preview, time (or the open sends) and avatar letter come from the row's chrome.
    val chrome = buildChatListRowChromeState(row, row.lastActivityAtMillis?.let(::chatListRowTimeLabel).orEmpty())
    // clickable comes before padding, so the touch and ripple area includes the 16/10 dp padding
    // and not just the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle has a fixed size of 44 dp and is clipped with CircleShape, so a bitmap is cut
        // round and a letter or emoji sits on the panel colour.
        Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(AlneMexPanelHigh), contentAlignment = Alignment.Center) {
            // A blank emoji becomes null here, so the avatar content gets no emoji rather than an
            // empty one.
            ConversationRowAvatarContent(avatarBitmap?.bitmap, avatarEmoji?.takeIf(String::isNotBlank), Color.White, chrome)
        }
        // weight(1f) gives the text column whatever width the avatar, the trailing column and the
        // buttons leave over, so long names and previews are ellipsized instead of pushing the
        // buttons out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(chrome.title, color = Color.White, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty identity line is left out entirely, so the row has no blank gap between the
            // title and the preview.
            if (chrome.identityLine.isNotEmpty()) {
                Text(chrome.identityLine, color = AlneMexGraphite, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(chrome.preview, color = AlneMexGraphite, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Open sends are shown in mint so they stand apart from an ordinary time, which is
            // shown in graphite.
            Text(chrome.trailingText, color = if (chrome.isPending) AlneMexMint else AlneMexGraphite, style = MaterialTheme.typography.labelSmall)
            // The badge appears only for a count above zero, so zero or a negative count shows
            // nothing.
            if (row.unreadInboundCount > 0) {
                Box(
                    modifier = Modifier.clip(CircleShape).background(AlneMexMint).padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(row.unreadInboundCount.toString(), color = AlneMexOnMint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The pin button is always shown. Its label and tint follow isPinnedDirect: mint when
        // pinned, and graphite at half opacity when not.
        IconButton(onClick = onTogglePin, modifier = Modifier.size(32.dp)) {
            Icon(
                Icons.Filled.PushPin,
                contentDescription = alnemexText(if (isPinnedDirect) "Loesen" else "Anheften"),
                tint = if (isPinnedDirect) AlneMexMint else AlneMexGraphite.copy(alpha = 0.5f),
            )
        }
        // The move buttons exist only while the list is sorted by hand. The caller's canMoveUp and
        // canMoveDown disable them, for example at either end of the list.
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

/** A chat row's round avatar: the stored bitmap, else the label (an emoji or the title's first letter). */
@Composable
internal fun ChatRowAvatar(avatarBitmap: SqlCompactBitmap?, fallbackLabel: String) {
    // This uses the same 44 dp clipped circle as the avatar in ConversationRow, so both avatars
    // match.
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(AlneMexPanelHigh),
        contentAlignment = Alignment.Center,
    ) {
        // ContentScale.Crop fills the whole circle, so a bitmap that is not square is cut at its
        // edges rather than letterboxed.
        if (avatarBitmap != null) {
            Image(
                bitmap = avatarBitmap.bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(44.dp),
            )
        } else {
            // The label is neither truncated nor scaled, so the caller must pass something short.
            Text(fallbackLabel, color = Color.White)
        }
    }
}

/** A row's last activity: its clock time today, else its day ("Gestern" or the date). */
private fun chatListRowTimeLabel(millis: Long): String =
    if (localDayKey(millis) == localDayKey(System.currentTimeMillis())) chatTimelineTimeLabel(millis) else formatDaySeparator(millis)
