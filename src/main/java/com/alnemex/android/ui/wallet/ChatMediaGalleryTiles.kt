/*
 * Draws one cell of the gallery's media grid as a square box with rounded corners. The selected
 * state shows as a border, and a tap is handed to the caller's toggle. When the item has a bitmap
 * it is cropped to fill the cell, otherwise a short text label by kind stands in.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.ui.theme.AlneMexCyan
import com.alnemex.android.ui.theme.AlneMexGraphite
import com.alnemex.android.ui.theme.AlneMexPanelHigh

/**
 * One square cell of the chat gallery's media grid; a tap toggles its selection, which is drawn as
 * a cyan border.
 */
@Composable
internal fun GalleryMediaTile(
    modifier: Modifier,
    item: SqlChatGalleryItem,
    selected: Boolean,
    onToggleSelection: (SqlChatGalleryItem) -> Unit,
) {
    // Clipping comes before the background so the fill follows the rounded corners. The border
    // modifier is added only when selected, and clickable sits last so the whole cell takes the
    // tap.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(6.dp))
            .background(AlneMexPanelHigh)
            .then(if (selected) Modifier.border(2.dp, AlneMexCyan, RoundedCornerShape(6.dp)) else Modifier)
            .clickable { onToggleSelection(item) },
        contentAlignment = Alignment.Center,
    ) {
        // Both a missing mediaBitmap and one without a bitmap lead to the text label branch.
        val bitmap = item.mediaBitmap?.bitmap
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = item.payload.presentationFileName, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // Only Video gets "VID"; every other kind, images included, shows "IMG".
            Text(
                if (item.payload.kind == AlneMexChatPayloadKind.Video) "VID" else "IMG",
                color = AlneMexCyan,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
