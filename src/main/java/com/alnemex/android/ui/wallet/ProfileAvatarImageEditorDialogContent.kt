/*
 * Renders an avatar crop editor from state the caller owns: three mutable states for zoom and
 * horizontal and vertical offset, plus a nullable bitmap state. Each slider writes straight back
 * into its state, so the next recomposition redraws the preview with the new value. The composable
 * keeps no state of its own. The values leave only through onSave, while cancelling calls
 * onDismiss and leaves the states as the sliders last set them.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGlassInset

/**
 * Content of the avatar editor dialog: a circular crop preview, sliders for zoom and
 * offsets, and the cancel/save actions. Saving is only enabled once the bitmap is loaded.
 */
internal class ProfileAvatarImageEditorDialogContent(
    private val zoom: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
    private val bitmap: State<Bitmap?>,
    private val onDismiss: () -> Unit,
    private val onSave: (Float, Float, Float) -> Unit
) {
    /**
     * As an operator, invoke lets the caller draw the content by calling the instance like a
     * function.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(text = alnemexText("Profilbild ausrichten"), fontWeight = FontWeight.Bold, color = Color.White, style = MaterialTheme.typography.titleMedium)
            Box(
                Modifier.fillMaxWidth().height(220.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier.size(190.dp).clip(CircleShape).background(AlneMexGlassInset),
                    contentAlignment = Alignment.Center
                ) {
                    // Copying the state into a local allows the null check below to smart-cast it,
                    // which the State property itself does not allow.
                    val value = bitmap.value
                    if (value != null) {
                        // The preview uses the same 190dp size as the circle around it, so the
                        // circle clip crops it exactly.
                        AvatarCropPreview(
                            value,
                            zoom.value,
                            offsetX.value,
                            offsetY.value,
                            Modifier.size(190.dp)
                        )
                    } else {
                        // Shown until the caller's bitmap state becomes non-null, and then the
                        // preview replaces it on recomposition.
                        Text(text = alnemexText("Laedt..."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            val onZoomChange: (Float) -> Unit = { zoom.value = it }
            // Zoom can be picked from 1.0 to 3.0 and both offsets from -1.0 to 1.0, but this code
            // does not clamp values set elsewhere.
            ProfileSlider(alnemexText("Zoom"), zoom.value, 1.0f..3.0f, onZoomChange)
            val onOffsetXChange: (Float) -> Unit = { offsetX.value = it }
            ProfileSlider(alnemexText("Horizontal"), offsetX.value, -1.0f..1.0f, onOffsetXChange)
            val onOffsetYChange: (Float) -> Unit = { offsetY.value = it }
            ProfileSlider(alnemexText("Vertikal"), offsetY.value, -1.0f..1.0f, onOffsetYChange)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Dismissing does not reset zoom or the offsets.
                TextButton(onClick = onDismiss) {
                    Text(alnemexText("Abbrechen"))
                }
                // The values are read at click time in the order zoom, x, y. For example, zoom 1.5
                // with x -0.2 and y 0 calls onSave(1.5f, -0.2f, 0f).
                TextButton(onClick = { onSave(zoom.value, offsetX.value, offsetY.value) }, enabled = bitmap.value != null) {
                    Text(alnemexText("Speichern"))
                }
            }
        }
    }
}
