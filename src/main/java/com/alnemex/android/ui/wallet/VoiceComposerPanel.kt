/*
 * Draws one row in one of two modes, chosen from the composer state. While recording it shows a
 * status dot, the running time and a paused label, and stops there. Otherwise, if a voice draft
 * exists, it shows the play button, the waveform, a time label, the speed button and the discard
 * button. With neither a recording nor a draft the row stays empty. The panel only reads state and
 * forwards clicks to its three callbacks; playback progress comes from the shared playback state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexError

/**
 * The composer's voice row: the running time while recording; for a finished voice draft its
 * play/pause, waveform, length, playback speed and discard controls.
 */
@Composable
internal fun VoiceComposerPanel(
    recordingState: ChatComposerState,
    playbackState: VoicePlaybackState,
    waveformBars: List<Float>,
    onTogglePlayback: () -> Unit,
    onDiscard: () -> Unit,
    onCycleSpeed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recordingState.isVoiceRecording) {
            // The dot uses the error colour while capturing and a dimmed white while paused.
            Text("●", color = if (recordingState.isVoiceRecordingPaused) Color.White.copy(alpha = 0.5f) else AlneMexError)
            Text(
                formatComposerVoiceDuration(recordingState.voiceRecordingDurationMillis),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
            )
            if (recordingState.isVoiceRecordingPaused) {
                Text(alnemexText("Pausiert"), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
            }
            // Returning here keeps the draft controls hidden during a recording, even when a draft
            // also exists.
            return@Row
        }
        if (!recordingState.hasVoiceDraft) return@Row
        // The playback state is shared with other voice messages, so playing counts only when its
        // message id is the draft's id. If another message is playing, this button stays on Play.
        val isPlaying = playbackState.isPlaying && playbackState.messageId == voiceDraftPlaybackMessageId
        IconButton(onClick = onTogglePlayback, enabled = recordingState.canPlayVoiceDraft) {
            Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = alnemexText(if (isPlaying) "Pause" else "Abspielen"),
                tint = ComposerDraftMint,
            )
        }
        // Weight 1 gives the waveform all the width that the fixed-size controls leave.
        Box(modifier = Modifier.weight(1f)) { ChatComposerAttachmentVoiceWaveform(waveformBars) }
        // While the draft plays, the label shows the playback position; otherwise it shows the
        // draft's full length.
        Text(
            formatComposerVoiceDuration(
                if (isPlaying) playbackState.positionMillis else recordingState.voiceDraftDurationMillis,
            ),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
        // The label is the speed value with an x appended. This button has no enabled condition,
        // unlike play and discard.
        TextButton(onClick = onCycleSpeed) { Text("${playbackState.playbackSpeed}x") }
        // Discard is disabled while the composer is busy, whereas play follows canPlayVoiceDraft.
        IconButton(onClick = onDiscard, enabled = !recordingState.isBusy) {
            Icon(Icons.Filled.Delete, contentDescription = alnemexText("Verwerfen"), tint = AlneMexError)
        }
    }
}
