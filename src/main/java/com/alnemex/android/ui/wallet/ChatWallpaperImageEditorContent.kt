/*
 * Shows a wallpaper editor: a phone-shaped preview of the loaded bitmap, plus sliders for zoom,
 * horizontal and vertical offset, and darkening, and buttons that rotate in 90-degree steps. The
 * caller owns every MutableState. The controls write to those states, and the preview reads them
 * back during recomposition, so each change shows at once. Nothing is saved until the save button
 * passes the current values to onSave.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

/**
 * All editor values live in caller-owned states rather than local remember blocks, so the caller
 * can seed them before showing the editor and can keep them after it closes.
 */
internal class ChatWallpaperImageEditorContent(
    private val zoomState: MutableState<Float>,
    private val offsetXState: MutableState<Float>,
    private val offsetYState: MutableState<Float>,
    private val blackOverlayAlphaState: MutableState<Float>,
    private val rotationDegreesState: MutableState<Int>,
    private val phoneAspectRatio: Float,
    private val bitmapState: State<Bitmap?>,
    private val onDismiss: () -> Unit,
    private val onSave: (Float, Float, Float, Float, Int) -> Unit
) {
    /**
     * Declaring invoke as a composable operator lets the caller render an instance as if it were a
     * composable function call.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                alnemexText("Hintergrundbild ausrichten"),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                alnemexText("Bild fuellend ausrichten und abdunkeln, damit Nachrichten gut lesbar bleiben."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // A weight with fill = false gives this scrolling section only the height its content
            // needs, up to the space left over. When the content is tall, it scrolls, and the
            // Cancel and Save row stays visible below it.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // The frame takes half the available width, capped at 190.dp, and gets its
                    // height from phoneAspectRatio (width divided by height). For example, at
                    // 190.dp wide with a ratio of 0.5, the frame is 380.dp tall.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.50f)
                            .widthIn(max = 190.dp)
                            .aspectRatio(phoneAspectRatio)
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color.Black),
                        contentAlignment = Alignment.Center
                    ) {
                        // While the bitmap is null, a loading text replaces the preview. The Save
                        // button further down is disabled in the same state.
                        if (bitmapState.value == null) {
                            Text(
                                alnemexText("Laedt..."),
                                color = Color.White.copy(alpha = 0.70f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        } else {
                            Image(
                                bitmap = bitmapState.value!!.asImageBitmap(),
                                contentDescription = alnemexText("Hintergrundbild Vorschau"),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .graphicsLayer {
                                        // Both axes use the same zoom value, so scaling keeps the
                                        // image's proportions. It scales around the layer's
                                        // center, on top of the crop fill.
                                        scaleX = zoomState.value
                                        scaleY = zoomState.value
                                        // The rotation comes from integer degrees that only the
                                        // two rotate buttons change.
                                        rotationZ = rotationDegreesState.value.toFloat()
                                        // Offsets range from -1 to 1 and are scaled to preview pixels
                                        translationX = offsetXState.value * 80f
                                        // For example, offsetX 0.5 moves the image 40 px right,
                                        // and offsetY -1 moves it 132 px up.
                                        translationY = offsetYState.value * 132f
                                    },
                                contentScale = ContentScale.Crop
                            )
                            // Drawn after the image, this black box darkens it. The coerceIn call
                            // keeps the preview alpha within the slider's 0..0.85 range, even if
                            // the state holds a value outside it. onSave still gets the raw state
                            // value.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(Color.Black.copy(alpha = blackOverlayAlphaState.value.coerceIn(0f, 0.85f)))
                            )
                        }
                    }
                }
                // Each slider gets its label, the current value and a range, and writes the new
                // value straight into the shared state. That write triggers recomposition of the
                // preview.
                ChatWallpaperSettingSlider(alnemexText("Zoom"), zoomState.value, 1f..3f) { zoomState.value = it }
                ChatWallpaperSettingSlider(alnemexText("Horizontal"), offsetXState.value, -1f..1f) { offsetXState.value = it }
                ChatWallpaperSettingSlider(alnemexText("Vertikal"), offsetYState.value, -1f..1f) { offsetYState.value = it }
                ChatWallpaperSettingSlider(alnemexText("Abdunklung"), blackOverlayAlphaState.value, 0f..0.85f) {
                    blackOverlayAlphaState.value = it
                }
                // Each button adds or subtracts 90 from the stored degrees and passes the result
                // through normalizedRightAngleDegrees before storing it.
                WallpaperRotationControls(
                    degrees = rotationDegreesState.value,
                    onRotateLeft = {
                        rotationDegreesState.value =
                            normalizedRightAngleDegrees(rotationDegreesState.value - 90)
                    },
                    onRotateRight = {
                        rotationDegreesState.value =
                            normalizedRightAngleDegrees(rotationDegreesState.value + 90)
                    }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onDismiss) { Text(alnemexText("Abbrechen")) }
                Spacer(Modifier.width(8.dp))
                // onSave's parameters are positional, and four of them are Floats. The order zoom,
                // offsetX, offsetY, overlay alpha, rotation must match the receiver's order, or
                // values would be swapped without a compile error.
                Button(
                    onClick = {
                        onSave(
                            zoomState.value,
                            offsetXState.value,
                            offsetYState.value,
                            blackOverlayAlphaState.value,
                            rotationDegreesState.value
                        )
                    },
                    enabled = bitmapState.value != null
                ) {
                    Text(alnemexText("Speichern"))
                }
            }
        }
    }
}
