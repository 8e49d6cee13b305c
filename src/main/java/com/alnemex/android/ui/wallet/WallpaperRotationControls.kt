/*
 * Shows a row with the wallpaper's rotation angle and two buttons to turn it left or right. The
 * row only reports taps: the caller owns the angle and must pass it back in as degrees.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.alnemex.android.i18n.alnemexText

/** Turns the wallpaper image a quarter left or right and shows the current angle. */
@Composable
internal fun WallpaperRotationControls(degrees: Int, onRotateLeft: () -> Unit, onRotateRight: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The angle is shown exactly as passed in, and the weight pushes both buttons to the end.
        Text(alnemexText("Drehung") + ": $degrees°", color = Color.White, modifier = Modifier.weight(1f))
        IconButton(onClick = onRotateLeft) {
            Icon(Icons.AutoMirrored.Filled.RotateLeft, contentDescription = alnemexText("Nach links drehen"), tint = Color.White)
        }
        IconButton(onClick = onRotateRight) {
            Icon(Icons.AutoMirrored.Filled.RotateRight, contentDescription = alnemexText("Nach rechts drehen"), tint = Color.White)
        }
    }
}
