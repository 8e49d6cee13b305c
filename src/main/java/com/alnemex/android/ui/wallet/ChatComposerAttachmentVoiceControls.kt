/*
 * Visual parts of a draft's voice note: action icons, a level waveform and a duration formatter.
 * Icons are sized by presentation.iconSizeDp and get a localized content description. Discard and
 * delete are tinted with the error colour, and the other icons use ComposerDraftMint. Record and
 * stop come from MicIconContent and StopIconContent, which are invoked at once.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexMint

/** Accent of the composer's attachment drafts: actions, spinners and the waveform. */
internal val ComposerDraftMint: Color = AlneMexMint

/**
 * label is the untranslated key; it is passed through alnemexText at draw time to become the
 * icon's content description.
 */
@Composable
private fun ChatComposerDraftActionIcon(
    imageVector: ImageVector,
    label: String,
    presentation: ChatComposerDraftPresentation,
    tint: Color = ComposerDraftMint,
) {
    Icon(
        imageVector = imageVector,
        contentDescription = alnemexText(label),
        tint = tint,
        modifier = Modifier.size(presentation.iconSizeDp.dp),
    )
}

@Composable
internal fun ChatComposerRecordIcon(presentation: ChatComposerDraftPresentation) = MicIconContent(presentation)()

@Composable
internal fun ChatComposerRetryIcon(presentation: ChatComposerDraftPresentation) =
    ChatComposerDraftActionIcon(Icons.Filled.Refresh, "Erneut aufnehmen", presentation)

@Composable
internal fun ChatComposerDiscardIcon(presentation: ChatComposerDraftPresentation) =
    ChatComposerDraftActionIcon(Icons.Filled.Close, "Verwerfen", presentation, AlneMexError)

@Composable
internal fun ChatComposerStopIcon(presentation: ChatComposerDraftPresentation) = StopIconContent(presentation)()

@Composable
internal fun ChatComposerPlayIcon(presentation: ChatComposerDraftPresentation) =
    ChatComposerDraftActionIcon(Icons.Filled.PlayArrow, "Abspielen", presentation)

@Composable
internal fun ChatComposerPauseIcon(presentation: ChatComposerDraftPresentation) =
    ChatComposerDraftActionIcon(Icons.Filled.Pause, "Pause", presentation)

@Composable
internal fun ChatComposerDeleteIcon(presentation: ChatComposerDraftPresentation) =
    ChatComposerDraftActionIcon(Icons.Filled.Delete, "Loeschen", presentation, AlneMexError)

/**
 * One vertical bar per level (0..1) in a 56 x 20 dp strip; an empty list draws nothing.
 */
@Composable
internal fun ChatComposerAttachmentVoiceWaveform(bars: List<Float>) {
    // With no levels there is nothing to draw, which also avoids dividing the width by zero.
    Canvas(modifier = Modifier.width(56.dp).height(20.dp)) {
        if (bars.isEmpty()) return@Canvas
        // Each level gets an equal slot with its bar in the slot's centre. For example, ten levels
        // on a 56 dp width give a 5.6 dp step, with the first bar at 2.8 dp.
        val step = size.width / bars.size
        bars.forEachIndexed { index, level ->
            val x = step * index + step / 2f
            // Levels are clamped to 0.1..1, so silence still draws a 10% bar and values above 1
            // never exceed the 20 dp height; the bar is centred vertically.
            val barHeight = (size.height * level.coerceIn(0.1f, 1f))
            // The stroke is 60% of the slot width but at least 1 px, so many levels in the narrow
            // strip still stay visible.
            drawLine(
                color = ComposerDraftMint,
                start = Offset(x, (size.height - barHeight) / 2f),
                end = Offset(x, (size.height + barHeight) / 2f),
                strokeWidth = (step * 0.6f).coerceAtLeast(1f),
                cap = StrokeCap.Round,
            )
        }
    }
}

/** Minutes and seconds, e.g. 65_000 ms gives "1:05"; negative durations count as zero. */
internal fun formatComposerVoiceDuration(durationMillis: Int): String {
    // Integer division truncates to whole seconds, so 1_999 ms counts as 1 second.
    val totalSeconds = durationMillis.coerceAtLeast(0) / 1000
    // Seconds are padded to two digits and minutes have no upper bound, so 3_600_000 ms gives
    // "60:00".
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
