/*
 * Renders the group chat composer as a column: the attachment draft strip, then optional edit and
 * reply quote rows, then either the voice panel or the text input with its attachment, camera,
 * voice and send controls. The caller owns all state. The four MutableState parameters are bound
 * to local delegated vars, so any menu, dialog-flag or return-mode change made here is written
 * straight back to the caller's state. Text edits are clamped, recorded in the draft revision
 * registry under attachmentDraftOwnerKey, and only then passed to onDraftChange.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.ChatComposerReturnMode
import com.alnemex.android.chat.ChatComposerReturnModeStore
import com.alnemex.android.i18n.alnemexText

/**
 * Uses no state of its own: every flag and callback comes from the caller, and the four
 * MutableState parameters are written through so that the caller sees changes on its next
 * recomposition.
 */
@Composable
internal fun GroupComposerBarContent(
    attachmentDraftOwnerKey: String,
    enabled: Boolean,
    editPreview: ChatReplyPreviewModel?,
    replyPreview: ChatReplyPreviewModel?,
    showVoiceComposer: Boolean,
    canSend: Boolean,
    hasAttachmentDrafts: Boolean,
    draft: String,
    isVoiceRecording: Boolean,
    hasVoiceDraft: Boolean,
    onDraftChange: (String) -> Unit,
    onCancelEdit: () -> Unit,
    onCancelReply: () -> Unit,
    composerState: ChatComposerState,
    voicePlaybackState: VoicePlaybackState,
    voiceDraftWaveformBars: List<Float>,
    onPlayVoiceDraftPreview: () -> Unit,
    onDiscardVoiceDraft: () -> Unit,
    onCycleVoicePlaybackSpeed: () -> Unit,
    onToggleVoiceRecording: () -> Unit,
    returnModeState: MutableState<ChatComposerReturnMode>,
    canPickAttachments: Boolean,
    showAttachmentSourceMenuState: MutableState<Boolean>,
    onPickFileAttachment: () -> Unit,
    onOpenMediaArchive: () -> Unit,
    showCameraCaptureDialogState: MutableState<Boolean>,
    attachmentVoiceRecordingDraft: ChatComposerAttachmentDraft?,
    attachmentDraftsReady: Boolean,
    returnModeStore: ChatComposerReturnModeStore,
    showReturnModeMenuState: MutableState<Boolean>,
    submit: () -> Unit,
) {
    // Writing any of these four vars sets the caller's MutableState, which makes every reader of
    // that state recompose.
    var returnMode by returnModeState
    var showAttachmentSourceMenu by showAttachmentSourceMenuState
    var showCameraCaptureDialog by showCameraCaptureDialogState
    var showReturnModeMenu by showReturnModeMenuState
    Column(
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Always shown, whatever the mode, so attachment drafts stay visible during edit, reply
        // and voice recording alike.
        ChatComposerAttachmentDraftStrip(attachmentDraftOwnerKey = attachmentDraftOwnerKey, enabled = enabled)
        // The edit and reply checks are independent, so if both previews are non-null both rows
        // show, with the edit row above the reply row.
        if (editPreview != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the quote card take the row width left over after the fixed-size
                // close button.
                Box(modifier = Modifier.weight(1f)) {
                    GroupReplyQuoteCard(editPreview)
                }
                // This close button calls only onCancelEdit; clearing the preview, and so removing
                // this row, is up to the caller.
                GroupComposerIconButton(
                    icon = Icons.Filled.Close,
                    description = alnemexText("Abbrechen"),
                    enabled = enabled,
                    onClick = onCancelEdit
                )
            }
        }
        // Same layout as the edit row, but its close button calls onCancelReply.
        if (replyPreview != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    GroupReplyQuoteCard(replyPreview)
                }
                GroupComposerIconButton(
                    icon = Icons.Filled.Close,
                    description = alnemexText("Abbrechen"),
                    enabled = enabled,
                    onClick = onCancelReply
                )
            }
        }
        // Voice mode fully replaces the text input, so the draft text and the attachment buttons
        // are not rendered while showVoiceComposer is true.
        if (showVoiceComposer) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                VoiceComposerPanel(
                    recordingState = composerState,
                    playbackState = voicePlaybackState,
                    waveformBars = voiceDraftWaveformBars,
                    onTogglePlayback = onPlayVoiceDraftPreview,
                    onDiscard = onDiscardVoiceDraft,
                    onCycleSpeed = onCycleVoicePlaybackSpeed,
                    modifier = Modifier.weight(1f)
                )
                // Here the mic is enabled by composerState.canToggleVoice alone; the text-mode mic
                // also requires attachmentVoiceRecordingDraft to be null.
                GroupComposerIconButton(
                    icon = if (isVoiceRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                    description = composerState.voiceContentDescription,
                    enabled = composerState.canToggleVoice,
                    selected = isVoiceRecording,
                    onClick = onToggleVoiceRecording
                )
                // Send appears only once a voice draft exists and recording has stopped. For
                // example, hasVoiceDraft true with isVoiceRecording true shows no send button
                // until recording stops.
                if (hasVoiceDraft && !isVoiceRecording) {
                    // Enabled by canSend alone; the attachment-readiness condition used by the
                    // text-mode send is not applied here.
                    GroupComposerIconButton(
                        icon = Icons.AutoMirrored.Filled.Send,
                        description = composerState.sendContentDescription,
                        enabled = canSend,
                        selected = canSend,
                        onClick = submit
                    )
                }
            }
        } else {
            // Arguments are positional: draft text, enabled flag, hint text, keyboard options,
            // keyboard actions, two colors, two composable slots for buttons, the modifier and,
            // last, the draft-change lambda.
            AdaptiveChatComposerInput(
                draft,
                enabled,
                alnemexText("Gruppennachricht"),
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = if (returnMode == ChatComposerReturnMode.Chat) {
                        // In Chat return mode the IME action key sends the message; any other mode
                        // keeps the default action.
                        ImeAction.Send
                    } else {
                        ImeAction.Default
                    }
                ),
                KeyboardActions(
                    onSend = {
                        if (canSend && (!hasAttachmentDrafts || attachmentDraftsReady)) {
                            // The keyboard send only submits when the send button would be enabled;
                            // otherwise the action is swallowed.
                            submit()
                        }
                    }
                ),
                MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                Color.White.copy(alpha = 0.08f),
                {
                    // The Box anchors the attachment-source DropdownMenu to the add button.
                    Box {
                        GroupComposerIconButton(
                            icon = Icons.Filled.Add,
                            description = alnemexText("Anhang hinzufügen"),
                            enabled = canPickAttachments,
                            onClick = { showAttachmentSourceMenu = true }
                        )
                        // Opened only by the add button; dismissing the menu or picking an item
                        // clears the shared flag.
                        DropdownMenu(
                            expanded = showAttachmentSourceMenu,
                            onDismissRequest = { showAttachmentSourceMenu = false }
                        ) {
                            // The menu is closed before the callback runs, so a picker that opens
                            // from onPickFileAttachment does not find the menu still expanded.
                            DropdownMenuItem(
                                text = { Text(alnemexText("Datei")) },
                                onClick = {
                                    showAttachmentSourceMenu = false
                                    onPickFileAttachment()
                                }
                            )
                            DropdownMenuItem(
                                text = { Text(alnemexText("Medienarchiv")) },
                                onClick = {
                                    showAttachmentSourceMenu = false
                                    onOpenMediaArchive()
                                }
                            )
                        }
                    }
                },
                {
                    // Only raises the shared flag; the capture dialog itself is not shown by this
                    // function.
                    GroupComposerIconButton(
                        icon = Icons.Filled.PhotoCamera,
                        description = alnemexText("Kamera"),
                        enabled = canPickAttachments,
                        onClick = { showCameraCaptureDialog = true }
                    )
                    // Disabled while attachmentVoiceRecordingDraft is non-null, even if
                    // composerState.canToggleVoice is true.
                    GroupComposerIconButton(
                        icon = if (isVoiceRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                        description = composerState.voiceContentDescription,
                        enabled = composerState.canToggleVoice && attachmentVoiceRecordingDraft == null,
                        selected = isVoiceRecording,
                        onClick = onToggleVoiceRecording
                    )
                    Box {
                        // Shows a check icon while editing. Enabled only when canSend holds and no
                        // attachment draft is pending: canSend true, hasAttachmentDrafts true and
                        // attachmentDraftsReady false gives a disabled button. Selected follows
                        // canSend alone, so in that case the button can look selected while it is
                        // disabled.
                        GroupComposerIconButton(
                            icon = if (editPreview != null) Icons.Filled.Check else Icons.AutoMirrored.Filled.Send,
                            description = composerState.sendContentDescription,
                            enabled = canSend && (!hasAttachmentDrafts || attachmentDraftsReady),
                            selected = canSend,
                            onClick = submit
                        )
                        // Expanded whenever the shared showReturnModeMenu flag is true; nothing in
                        // this function sets the flag to true.
                        DropdownMenu(
                            expanded = showReturnModeMenu,
                            onDismissRequest = { showReturnModeMenu = false }
                        ) {
                            // Lists every ChatComposerReturnMode entry by its enum name. A choice
                            // updates the shared state, which changes the imeAction above, saves
                            // the mode through returnModeStore, and closes the menu.
                            ChatComposerReturnMode.entries.forEach { mode ->
                                DropdownMenuItem(
                                    text = { Text(mode.name) },
                                    onClick = {
                                        returnMode = mode
                                        returnModeStore.save(mode)
                                        showReturnModeMenu = false
                                    }
                                )
                            }
                        }
                    }
                },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) { nextDraft ->
                // Clamp the draft and record it before forwarding to the owner.
                val clamped = alnemexClampChatTextDraft(nextDraft)
                // Records the clamped text, not the raw input, under the owner key, so the
                // registry and onDraftChange always receive the same string.
                ChatComposerMainDraftRevisionRegistry.update(attachmentDraftOwnerKey, clamped)
                // The owner is given the clamped string; if nextDraft was over the limit, the
                // shown draft is the clamped text once the owner passes it back in as draft.
                onDraftChange(clamped)
            }
        }
    }
}
