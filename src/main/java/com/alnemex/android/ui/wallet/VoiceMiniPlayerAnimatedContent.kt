/*
 * Draws the global voice mini player as a glass surface that the user can drag vertically, and is
 * invoked with an AnimatedVisibilityScope. The mode picks between the compact and expanded layout,
 * along with the height and corner radius. The vertical offset lives in a MutableState owned by
 * the caller, so the drag handler writes to it and the offset modifier reads it back on
 * recomposition. The stop, output and speed callbacks pass straight through to whichever content
 * composable is shown.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.alnemex.android.ui.theme.AlneMexGlass

internal class VoiceMiniPlayerAnimatedContent(
    private val mode: VoiceMiniPlayerMode,
    private val density: Density,
    private val effectiveVerticalDragMinDp: Float,
    private val effectiveVerticalDragMaxDp: Float,
    private val verticalOffsetDpState: MutableState<Float>,
    private val playbackState: VoicePlaybackState?,
    private val sourceTitle: String,
    private val onStop: () -> Unit,
    private val onToggleOutput: () -> Unit,
    private val onCycleSpeed: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val isCompact = mode == VoiceMiniPlayerMode.Compact
        // Compact mode is 58 dp tall and any other mode is 106 dp. The corner radius below follows
        // the same split, 12 dp against 14 dp.
        val playerHeight = if (isCompact) 58.dp else 106.dp
        val clipShape = RoundedCornerShape(if (isCompact) 12.dp else 14.dp)

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = verticalOffsetDpState.value.dp)
                .height(playerHeight)
                .pointerInput(Unit) {
                    // Vertical drag moves the player, clamped to the allowed range (in dp)
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // The drag delta arrives in pixels, so dividing by the density scale turns
                        // it into dp. For example, 30 px at density 3.0 becomes 10 dp.
                        val dragDp = dragAmount.y / this@VoiceMiniPlayerAnimatedContent.density.density
                        // The new offset is the old offset plus the drag, kept within the
                        // effective bounds. For example, an offset of 5 dp plus 10 dp gives 15 dp,
                        // which is pulled back to 12 dp when the maximum is 12.
                        verticalOffsetDpState.value =
                            (verticalOffsetDpState.value + dragDp)
                                .coerceIn(effectiveVerticalDragMinDp, effectiveVerticalDragMaxDp)
                    }
                },
            shape = clipShape,
            color = AlneMexGlass
        ) {
            // Only the compact layout receives the source title. Both layouts fall back to a
            // default VoicePlaybackState when playbackState is null.
            if (isCompact) {
                CompactGlobalVoiceMiniPlayerContent(
                    state = playbackState ?: VoicePlaybackState(),
                    label = sourceTitle,
                    onStop = onStop,
                    onToggleOutput = onToggleOutput,
                    onCycleSpeed = onCycleSpeed
                )
            } else {
                ExpandedGlobalVoiceMiniPlayerContent(
                    state = playbackState ?: VoicePlaybackState(),
                    onStop = onStop,
                    onToggleOutput = onToggleOutput,
                    onCycleSpeed = onCycleSpeed
                )
            }
        }
    }
}
