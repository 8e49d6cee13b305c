package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale

/** A labelled slider of the avatar editor. */
@Composable
internal fun ProfileSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onValueChange: (Float) -> Unit) {
    Column {
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Slider(value = value, onValueChange = onValueChange, valueRange = range)
    }
}

/** The avatar bitmap cropped to the box, scaled by zoom and shifted by offsets in -1..1 of half the box. */
@Composable
internal fun AvatarCropPreview(bitmap: Bitmap, zoom: Float, offsetX: Float, offsetY: Float, modifier: Modifier = Modifier) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.graphicsLayer {
            scaleX = zoom
            scaleY = zoom
            translationX = offsetX * size.width / 2f
            translationY = offsetY * size.height / 2f
        }
    )
}
