/*
 * Draws one voice attachment draft in the chat composer as a horizontal row of controls, picking
 * the controls by the draft's voicePhase. Each button passes the draft to one of three callbacks
 * on voiceActions, so the row keeps no state and the caller decides what toggling, playing or
 * removing does. Most buttons depend on the enabled flag, and the record and retry buttons also
 * need the draft's phase to be Ready.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ChatComposerAttachmentDraftRowContent(
    private val draft: ChatComposerAttachmentDraft,
    private val presentation: ChatComposerDraftPresentation,
    private val enabled: Boolean,
    private val voiceActions: ChatComposerAttachmentVoiceActions,
) {
    @Composable
    fun Content() {
        // Each click lambda is remembered with voiceActions and draft as keys, so recompositions
        // reuse it until either changes, and a new draft gets a new lambda that captures it.
        val onToggle = remember(voiceActions, draft) {
            { voiceActions.onToggleRecording(draft) }
        }
        val onPlay = remember(voiceActions, draft) {
            { voiceActions.onPlay(draft) }
        }
        val onRemove = remember(voiceActions, draft) {
            { voiceActions.onRemove(draft) }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (draft.voicePhase) {
                ChatComposerAttachmentVoicePhase.None -> {
                    IconButton(
                        onClick = onToggle,
                        enabled = enabled && draft.phase == ChatComposerAttachmentDraftPhase.Ready,
                        modifier = Modifier.size(presentation.actionSizeDp.dp),
                    ) {
                        ChatComposerRecordIcon(presentation)
                    }
                }

                // After a failure the row shows both retry and discard. Retry uses the toggle
                // callback under the same Ready rule as the record button, while discard needs
                // only enabled.
                ChatComposerAttachmentVoicePhase.Failed -> {
                    IconButton(
                        onClick = onToggle,
                        enabled = enabled && draft.phase == ChatComposerAttachmentDraftPhase.Ready,
                        modifier = Modifier.size(presentation.actionSizeDp.dp),
                    ) {
                        ChatComposerRetryIcon(presentation)
                    }
                    IconButton(
                        onClick = onRemove,
                        enabled = enabled,
                        modifier = Modifier.size(presentation.actionSizeDp.dp),
                    ) {
                        ChatComposerDiscardIcon(presentation)
                    }
                }

                // While recording, the stop button depends only on enabled, not on the draft
                // phase.
                ChatComposerAttachmentVoicePhase.Recording -> {
                    IconButton(
                        onClick = onToggle,
                        enabled = enabled,
                        modifier = Modifier.size(presentation.actionSizeDp.dp),
                    ) {
                        ChatComposerStopIcon(presentation)
                    }
                }

                // No button is shown while finalizing, so the user can't toggle or remove the
                // draft here. A small spinner of fixed size takes the buttons' place.
                ChatComposerAttachmentVoicePhase.Finalizing -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(6.dp)
                            .size(16.dp),
                        color = ComposerDraftMint,
                        strokeWidth = 2.dp,
                    )
                }

                ChatComposerAttachmentVoicePhase.Ready -> {
                    // Playback stays available even when the composer is disabled.
                    IconButton(
                        onClick = onPlay,
                        modifier = Modifier.size(presentation.actionSizeDp.dp),
                    ) {
                        ChatComposerPlayIcon(presentation)
                    }
                    // The waveform bars and the formatted duration come straight from the draft
                    // and sit between the play and pause buttons.
                    ChatComposerAttachmentVoiceWaveform(draft.voiceWaveformBars)
                    Text(
                        text = formatComposerVoiceDuration(draft.voiceDurationMillis),
                        color = Color.White.copy(alpha = 0.76f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // This pause icon calls the toggle-recording callback, not onPlay.
                    IconButton(
                        onClick = onToggle,
                        enabled = enabled,
                        modifier = Modifier.size(presentation.actionSizeDp.dp),
                    ) {
                        ChatComposerPauseIcon(presentation)
                    }
                    // Removal here uses the delete icon, unlike the discard icon in the Failed
                    // branch, but calls the same onRemove callback.
                    IconButton(
                        onClick = onRemove,
                        enabled = enabled,
                        modifier = Modifier.size(presentation.actionSizeDp.dp),
                    ) {
                        ChatComposerDeleteIcon(presentation)
                    }
                }
            }
        }
    }
}
