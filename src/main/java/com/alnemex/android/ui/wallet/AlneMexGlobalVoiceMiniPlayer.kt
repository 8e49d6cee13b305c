/*
 * Renders a floating playback bar for voice messages that appears while a message plays and stays
 * for three seconds after it reaches its end. The bar can be dragged up or down in 10 dp steps.
 * The top composable owns the visibility and drag-offset state and picks a compact or an expanded
 * layout from the mode; both layouts read the same VoicePlaybackState. Play/pause, the ten-second
 * skips and seeking call ChatVoicePlaybackBridge directly, while stop, output switching and speed
 * cycling go to callbacks supplied by the caller. Private helpers turn raw milliseconds and speed
 * into slider fractions and labels.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexCyan
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
internal fun AlneMexGlobalVoiceMiniPlayer(
    state: VoicePlaybackState,
    onStop: () -> Unit,
    onToggleOutput: () -> Unit,
    onCycleSpeed: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    mode: VoiceMiniPlayerMode = VoiceMiniPlayerMode.Expanded,
    verticalDragMinDp: Float = -36f,
    verticalDragMaxDp: Float = 520f,
    fullHeight: Boolean = false
) {
    // Visibility is driven only by the playback effect below, so the bar starts hidden until that
    // effect sees a playing message.
    var visible by remember { mutableStateOf(false) }
    // The drag position is kept in dp and converted to pixels only at layout time; positive values
    // move the bar down.
    var verticalOffsetDp by remember { mutableStateOf(0f) }
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // In full-height mode the bar may rise to 128 dp below the screen height but never less than
    // 36 dp. For example, an 800 dp screen gives -672, and a 150 dp screen gives 22, which is
    // raised to 36 and so yields -36.
    val effectiveVerticalDragMinDp = if (fullHeight) {
        -(configuration.screenHeightDp - 128).coerceAtLeast(36).toFloat()
    } else {
        verticalDragMinDp
    }
    // Each new message id puts the bar back at its resting position.
    LaunchedEffect(state.messageId) { verticalOffsetDp = 0f }
    // When the bounds change, the stored offset is clamped again. Leaving full-height mode with
    // the offset at -300 snaps it to the default -36.
    LaunchedEffect(effectiveVerticalDragMinDp, verticalDragMaxDp) {
        verticalOffsetDp = verticalOffsetDp.coerceIn(effectiveVerticalDragMinDp, verticalDragMaxDp)
    }
    // Keying on the position makes this rerun on every position update. A rerun cancels a pending
    // delay, so the three-second hide only completes once the keys stop changing.
    LaunchedEffect(state.messageId, state.isPlaying, state.positionMillis, state.durationMillis) {
        if (state.messageId == null) {
            visible = false
        } else if (state.isPlaying || state.durationMillis <= 0 || state.positionMillis < state.durationMillis) {
            visible = state.isPlaying
        } else {
            // Keep the finished player on screen briefly before hiding it
            if (visible) delay(3_000L)
            visible = false
        }
    }
    // The message-id check hides the bar at once when playback is cleared, without waiting for the
    // effect above to run.
    AnimatedVisibility(
        visible = visible && state.messageId != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically(initialOffsetY = { -it / 2 }),
        exit = fadeOut() + slideOutVertically(targetOffsetY = { -it / 2 })
    ) {
        AnimatedContent(
            targetState = mode,
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(0, with(density) { verticalOffsetDp.dp.roundToPx() }) }
                .pointerInput(effectiveVerticalDragMinDp, verticalDragMaxDp) {
                    // Holds drag pixels that have not yet added up to a full step; it is reset at
                    // the start, end or cancel of each gesture.
                    var accumulated = 0f
                    // The 24 dp threshold is converted with the current density, so the finger
                    // travel needed per step is the same on every screen.
                    val dragThresholdPx = with(density) { 24.dp.toPx() }
                    detectVerticalDragGestures(
                        onDragStart = { accumulated = 0f },
                        onDragEnd = { accumulated = 0f },
                        onDragCancel = { accumulated = 0f },
                        onVerticalDrag = { _, dragAmount ->
                            accumulated += dragAmount
                            while (accumulated >= dragThresholdPx) {
                                verticalOffsetDp = (verticalOffsetDp + 10f)
                                    .coerceAtMost(verticalDragMaxDp)
                                accumulated -= dragThresholdPx
                            }
                            while (accumulated <= -dragThresholdPx) {
                                verticalOffsetDp = (verticalOffsetDp - 10f)
                                    .coerceAtLeast(effectiveVerticalDragMinDp)
                                accumulated += dragThresholdPx
                            }
                        }
                    )
                },
            transitionSpec = {
                (slideInVertically(initialOffsetY = { -it / 2 }) + fadeIn())
                    .togetherWith(slideOutVertically(targetOffsetY = { -it / 2 }) + fadeOut())
            },
            label = "GlobalVoiceMiniPlayer"
        ) { targetMode ->
            when (targetMode) {
                // Only the compact layout receives the label; the expanded layout shows no title.
                VoiceMiniPlayerMode.Compact -> CompactGlobalVoiceMiniPlayerContent(
                    state = state,
                    label = label,
                    onStop = onStop,
                    onToggleOutput = onToggleOutput,
                    onCycleSpeed = onCycleSpeed
                )
                VoiceMiniPlayerMode.Expanded -> ExpandedGlobalVoiceMiniPlayerContent(
                    state = state,
                    onStop = onStop,
                    onToggleOutput = onToggleOutput,
                    onCycleSpeed = onCycleSpeed
                )
            }
        }
    }
}

/**
 * Compact layout: a header row with the title and elapsed/total time, then a single row with the
 * transport buttons, slider, speed label, output toggle and close button.
 */
@Composable
internal fun CompactGlobalVoiceMiniPlayerContent(
    state: VoicePlaybackState,
    label: String?,
    onStop: () -> Unit,
    onToggleOutput: () -> Unit,
    onCycleSpeed: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null or blank label falls back to the localized default title.
            Text(
                text = label?.takeIf(String::isNotBlank) ?: alnemexText("Sprachnachricht"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = AlneMexCyan,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "${globalVoiceTimeLabel(state.positionMillis)} / ${globalVoiceTimeLabel(state.durationMillis)}",
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The skip amount is in milliseconds: ten seconds back here and ten seconds forward on
            // the matching button.
            VoiceMiniIconButton(
                icon = Icons.Filled.Replay10,
                contentDescription = alnemexText("Zurueck"),
                buttonSizeDp = 28,
                iconSizeDp = 19,
                onClick = { ChatVoicePlaybackBridge.skipCurrentVoicePlayback(-10_000) }
            )
            // One button acts as both play and pause; its icon and description follow isPlaying,
            // and the bridge decides what toggling does.
            VoiceMiniIconButton(
                icon = if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = alnemexText(if (state.isPlaying) "Pause" else "Abspielen"),
                buttonSizeDp = 30,
                iconSizeDp = 22,
                tint = AlneMexCyan,
                onClick = { ChatVoicePlaybackBridge.toggleCurrentVoicePlayback() }
            )
            VoiceMiniIconButton(
                icon = Icons.Filled.Forward10,
                contentDescription = alnemexText("Weiter"),
                buttonSizeDp = 28,
                iconSizeDp = 19,
                onClick = { ChatVoicePlaybackBridge.skipCurrentVoicePlayback(10_000) }
            )
            // The slider works on a 0..1 fraction, and the new fraction is passed as-is to the
            // bridge. The slider is disabled while the duration is unknown (zero or less).
            Slider(
                value = globalVoiceProgress(state),
                onValueChange = { ChatVoicePlaybackBridge.seekCurrentVoicePlayback(it) },
                enabled = state.durationMillis > 0,
                modifier = Modifier.weight(1f)
            )
            // The speed label itself is the tap target for cycling speeds; the padding widens the
            // touch area around the short text.
            Text(
                text = globalVoiceSpeedLabel(state.playbackSpeed),
                modifier = Modifier
                    .clickable(onClick = onCycleSpeed)
                    .padding(horizontal = 4.dp, vertical = 3.dp),
                style = MaterialTheme.typography.labelSmall,
                color = AlneMexCyan,
                maxLines = 1
            )
            // The icon shows which output is active, an ear for the earpiece and a speaker
            // otherwise. The tint is the accent colour only when the output was picked manually.
            VoiceMiniIconButton(
                icon = if (state.audioOutput == VoiceAudioOutput.Earpiece) Icons.Filled.Hearing else Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = alnemexText("Audio-Ausgabe"),
                buttonSizeDp = 28,
                iconSizeDp = 19,
                tint = if (state.isAudioOutputManual) AlneMexCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onToggleOutput
            )
            VoiceMiniIconButton(
                icon = Icons.Filled.Close,
                contentDescription = alnemexText("Schliessen"),
                buttonSizeDp = 28,
                iconSizeDp = 18,
                onClick = onStop
            )
        }
    }
}

/**
 * Expanded layout: the top row holds the time, the speed label, the output toggle and the close
 * button, and the bottom row holds the transport buttons and the slider. It uses the same
 * callbacks as the compact layout with larger touch targets.
 */
@Composable
internal fun ExpandedGlobalVoiceMiniPlayerContent(
    state: VoicePlaybackState,
    onStop: () -> Unit,
    onToggleOutput: () -> Unit,
    onCycleSpeed: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The time text takes the leftover width and is truncated first, so the controls
            // beside it keep their size.
            Text(
                text = "${globalVoiceTimeLabel(state.positionMillis)} / ${globalVoiceTimeLabel(state.durationMillis)}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = globalVoiceSpeedLabel(state.playbackSpeed),
                modifier = Modifier
                    .clickable(onClick = onCycleSpeed)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                style = MaterialTheme.typography.titleMedium,
                color = AlneMexCyan,
                maxLines = 1
            )
            // Same output indicator as the compact layout, with a larger button and icon.
            VoiceMiniIconButton(
                icon = if (state.audioOutput == VoiceAudioOutput.Earpiece) Icons.Filled.Hearing else Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = alnemexText("Audio-Ausgabe"),
                buttonSizeDp = 38,
                iconSizeDp = 24,
                tint = if (state.isAudioOutputManual) AlneMexCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onToggleOutput
            )
            VoiceMiniIconButton(
                icon = Icons.Filled.Close,
                contentDescription = alnemexText("Schliessen"),
                buttonSizeDp = 38,
                iconSizeDp = 23,
                onClick = onStop
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The bridge calls match the compact layout, so both modes control playback in the
            // same way.
            VoiceMiniIconButton(
                icon = Icons.Filled.Replay10,
                contentDescription = alnemexText("Zurueck"),
                buttonSizeDp = 40,
                iconSizeDp = 24,
                onClick = { ChatVoicePlaybackBridge.skipCurrentVoicePlayback(-10_000) }
            )
            VoiceMiniIconButton(
                icon = if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = alnemexText(if (state.isPlaying) "Pause" else "Abspielen"),
                buttonSizeDp = 44,
                iconSizeDp = 30,
                tint = AlneMexCyan,
                onClick = { ChatVoicePlaybackBridge.toggleCurrentVoicePlayback() }
            )
            VoiceMiniIconButton(
                icon = Icons.Filled.Forward10,
                contentDescription = alnemexText("Weiter"),
                buttonSizeDp = 40,
                iconSizeDp = 24,
                onClick = { ChatVoicePlaybackBridge.skipCurrentVoicePlayback(10_000) }
            )
            Slider(
                value = globalVoiceProgress(state),
                onValueChange = { ChatVoicePlaybackBridge.seekCurrentVoicePlayback(it) },
                enabled = state.durationMillis > 0,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Sizes the touch target and the icon separately in dp so each layout can scale them on its own.
 * The tint defaults to the theme's muted on-surface colour.
 */
@Composable
private fun VoiceMiniIconButton(
    icon: ImageVector,
    contentDescription: String,
    buttonSizeDp: Int,
    iconSizeDp: Int,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit
) {
    IconButton(onClick = onClick, modifier = Modifier.size(buttonSizeDp.dp)) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(iconSizeDp.dp)
        )
    }
}

/**
 * Returns the slider fraction. For example, 15_000 of 60_000 ms gives 0.25; a position past the
 * end is held at 1, and a zero duration gives 0 instead of dividing by zero.
 */
private fun globalVoiceProgress(state: VoicePlaybackState): Float {
    return if (state.durationMillis <= 0) 0f else (state.positionMillis.toFloat() / state.durationMillis.toFloat()).coerceIn(0f, 1f)
}

/**
 * Integer division drops partial seconds, so 65_999 ms shows as "1:05". Negative input shows
 * "0:00", and minutes are not wrapped into hours.
 */
private fun globalVoiceTimeLabel(millis: Int): String {
    val seconds = (millis / 1000).coerceAtLeast(0)
    val minutes = seconds / 60
    val remaining = seconds % 60
    return String.format(Locale.GERMANY, "%d:%02d", minutes, remaining)
}

/**
 * Speeds near the usual presets snap to fixed labels. Any speed at or below 0.76 reads "0.75x" and
 * any at or above 1.99 reads "2x". Other values use the German locale, so 1.1 is formatted as
 * "1,10x".
 */
private fun globalVoiceSpeedLabel(speed: Float): String {
    return when {
        speed <= 0.76f -> "0.75x"
        speed in 0.99f..1.01f -> "1x"
        speed in 1.24f..1.26f -> "1.25x"
        speed in 1.49f..1.51f -> "1.5x"
        speed >= 1.99f -> "2x"
        else -> String.format(Locale.GERMANY, "%.2fx", speed)
    }
}
