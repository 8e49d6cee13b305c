/*
 * Two small composables for the fullscreen media rail: a day label and a fixed 56 dp square
 * thumbnail. The thumbnail takes its bitmap, selection and failure state from the caller and
 * reports taps through onClick. It keeps no state of its own.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexCyan
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexGraphite
import com.alnemex.android.ui.theme.AlneMexPanelHigh

/** The day a run of thumbnails in the fullscreen rail was sent on. */
@Composable
internal fun FullscreenMediaDateSeparator(createdAtMillis: Long) {
    Box(modifier = Modifier.padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
        // formatDaySeparator turns the timestamp into the day text shown.
        Text(formatDaySeparator(createdAtMillis), color = AlneMexGraphite, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * One thumbnail of the fullscreen rail: the bitmap, else a VID/PDF/IMG label; the shown item has a
 * cyan frame, a failed one a red label.
 */
@Composable
internal fun FullscreenMediaThumbnail(
    item: FullscreenSqlGalleryItem,
    bitmap: Bitmap?,
    selected: Boolean,
    failed: Boolean,
    onClick: () -> Unit,
) {
    // The clip comes before the background and clickable, so the fill and the press area follow
    // the rounded 8 dp corners. The cyan border is added only when the item is selected.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(AlneMexPanelHigh)
            .then(if (selected) Modifier.border(2.dp, AlneMexCyan, RoundedCornerShape(8.dp)) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // Crop fills the square and trims the overflow, so non-square images keep their aspect
            // ratio.
            Image(bitmap.asImageBitmap(), contentDescription = item.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Text(
                when {
                    // A bitmap, when present, wins over failure. Without one, failure is checked
                    // first, so a failed item shows "!" whatever its type.
                    failed -> "!"
                    item.isVideo -> "VID"
                    item.isPdf -> "PDF"
                    else -> "IMG"
                },
                color = if (failed) AlneMexError else Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
