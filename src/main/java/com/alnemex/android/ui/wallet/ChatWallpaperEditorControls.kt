/*
 * Provides the wallpaper editor's labelled slider and a helper that folds any integer angle onto a
 * right angle. The slider holds no state of its own: the caller keeps the value and receives each
 * change through onValueChange.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

/** A labelled slider of the wallpaper editor, showing its value with two decimals. */
@Composable
internal fun ChatWallpaperSettingSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            // String.format uses the default locale here, so the separator may be a comma; 0.5
            // shows as 0.50 or 0,50.
            Text("%.2f".format(value), style = MaterialTheme.typography.labelSmall)
        }
        // The value is clamped only for drawing, so a stored 1.4 in a 0..1 range sits at the end
        // while the caller's value stays 1.4 until the user drags.
        Slider(value = value.coerceIn(range), onValueChange = onValueChange, valueRange = range)
    }
}

/** Wraps an angle into 0, 90, 180 or 270: -90 gives 270 and 360 gives 0; off-grid angles snap down. */
internal fun normalizedRightAngleDegrees(degrees: Int): Int = (Math.floorMod(degrees, 360) / 90) * 90
