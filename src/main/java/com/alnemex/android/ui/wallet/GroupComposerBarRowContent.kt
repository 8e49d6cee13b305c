/*
 * Draws the trailing controls of a group chat composer row: a camera button first, then one action
 * slot picked from the draft state. That slot is a stop button while a voice recording draft
 * exists, a spinner while attachment drafts are still preparing, a microphone when nothing is
 * drafted, and otherwise a send button. Long-pressing send opens a return-mode menu. All inputs
 * arrive through the constructor. The class writes back only to the camera-dialog, menu-visibility
 * and return-mode holders, and saves a chosen mode through the store. Sending goes through submit,
 * which gets the draft, previews, voice flags and attachment scope.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alnemex.android.R
import com.alnemex.android.chat.ChatComposerReturnMode
import com.alnemex.android.chat.ChatComposerReturnModeStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel
import com.alnemex.android.ui.theme.AlneMexMintGlow
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values are read as passed in at construction, so every branch and click handler works from
 * that snapshot. The MutableState fields are the only inputs this class changes.
 */
internal class GroupComposerBarRowContent(
    private val canPickAttachments: Boolean,
    private val showCameraCaptureDialog: MutableState<Boolean>,
    private val attachmentVoiceRecordingDraft: ChatComposerAttachmentDraft?,
    private val hasAttachmentDrafts: Boolean,
    private val attachmentDraftsReady: Boolean,
    private val draft: String,
    private val editPreview: ChatReplyPreviewModel?,
    private val composerState: ChatComposerState,
    private val onToggleVoiceRecording: () -> Unit,
    private val canSend: Boolean,
    private val attachmentSendScope: CoroutineScope,
    private val attachmentDraftOwnerKey: String,
    private val replyPreview: ChatReplyPreviewModel?,
    private val isVoiceRecording: Boolean,
    private val hasVoiceDraft: Boolean,
    private val onPlainTextSendStarted: () -> Unit,
    private val onSend: () -> Unit,
    private val context: Context,
    private val returnModeStore: ChatComposerReturnModeStore,
    private val showReturnModeMenu: MutableState<Boolean>,
    private val returnMode: MutableState<ChatComposerReturnMode>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
    // The camera button never changes with the draft. It only opens the capture dialog, and only
    // when canPickAttachments is true.
    GroupComposerIconButton(
        icon = Icons.Filled.PhotoCamera,
        description = stringResource(R.string.chat_camera_and_media_open),
        enabled = canPickAttachments,
        onClick = { showCameraCaptureDialog.value = true }
    )
    // The value is taken into a local, so the null check and the draft handed to the stop handler
    // are the same reference.
    val voiceDraft = attachmentVoiceRecordingDraft
    // The first matching branch wins. For example, with a voice draft present and attachments
    // still preparing, the stop button shows rather than the spinner.
    when {
        voiceDraft != null -> {
            GroupComposerIconButton(
                icon = Icons.Filled.Stop,
                description = alnemexText("Sprachnachricht stoppen"),
                enabled = true,
                selected = true,
                onClick = { ChatComposerAttachmentVoiceActionRegistry.actions.onToggleRecording(voiceDraft) }
            )
        }
        // The 38dp box keeps the slot its size around the 22dp indicator. No action is offered
        // until the drafts report ready.
        hasAttachmentDrafts && !attachmentDraftsReady -> {
            Box(
                modifier = Modifier.size(38.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = AlneMexMintGlow,
                    strokeWidth = 2.dp
                )
            }
        }
        // The microphone shows only when all four are empty. Whitespace-only text counts as blank,
        // while an active edit preview forces the send branch even with empty text.
        draft.isBlank() && !hasVoiceDraft && editPreview == null && !hasAttachmentDrafts -> {
            GroupComposerIconButton(
                icon = Icons.Filled.Mic,
                description = composerState.voiceContentDescription,
                enabled = composerState.canToggleVoice,
                selected = false,
                onClick = onToggleVoiceRecording
            )
        }
        else -> {
            // TopStart alignment anchors the return-mode menu to the send button inside the same
            // box.
            Box(contentAlignment = Alignment.TopStart) {
                GroupComposerIconButton(
                    icon = Icons.AutoMirrored.Filled.Send,
                    description = alnemexText("Senden"),
                    enabled = canSend,
                    selected = canSend,
                    onClick = {
                        if (canSend) {
                            // The click repeats the canSend check, so submit runs only when
                            // sending was allowed in the state this instance was built from.
                            submit(
                                hasAttachmentDrafts = hasAttachmentDrafts,
                                attachmentSendScope = attachmentSendScope,
                                draft = draft,
                                replyPreview = replyPreview,
                                editPreview = editPreview,
                                isVoiceRecording = isVoiceRecording,
                                hasVoiceDraft = hasVoiceDraft,
                                onPlainTextSendStarted = onPlainTextSendStarted,
                                onSend = onSend,
                                attachmentDraftOwnerKey = attachmentDraftOwnerKey
                            )
                        }
                    },
                    onLongPress = {
                        AlneMexActionHaptics.perform(context, AlneMexHapticFeedbackChannel.General)
                        showReturnModeMenu.value = true
                    }
                )
                // Picking a mode updates the shared state, saves it, plays a haptic and closes the
                // menu. Dismissing only closes it.
                ChatComposerReturnModeMenu(
                    visible = showReturnModeMenu.value,
                    currentMode = returnMode.value,
                    onModeSelected = { mode ->
                        returnMode.value = mode
                        returnModeStore.save(mode)
                        AlneMexActionHaptics.perform(context, AlneMexHapticFeedbackChannel.General)
                        showReturnModeMenu.value = false
                    },
                    onDismiss = { showReturnModeMenu.value = false }
                )
            }
        }
    }
    }

}
