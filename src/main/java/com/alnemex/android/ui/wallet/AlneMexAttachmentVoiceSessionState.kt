package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Tracks the single attachment draft that owns the voice session. While one draft is the
 * target, other drafts can't claim voice capture.
 */
internal class AlneMexAttachmentVoiceSessionState {
    /**
     * Pair of owner key and draft id, or null while no draft owns voice capture.
     */
    var target by mutableStateOf<Pair<String, String>?>(null)
        private set
    private var voiceUiState: AlneMexVoiceUiState? = null
    private var chatAttachmentController: ChatAttachmentController? = null
    private var onToggleVoiceRecording: ((AlneMexVoiceOwnerScope) -> Unit)? = null

    val actions = ChatComposerAttachmentVoiceActions(
        onToggleRecording = ::toggleRecording,
        onPlay = ::play,
        onRemove = ::remove
    )

    fun projection(voiceOwnerProjection: AlneMexVoiceOwnerProjection): AlneMexVoiceOwnerProjection =
        buildAttachmentVoiceSessionProjection(
            attachmentVoiceSessionActive = target != null,
            attachmentVoiceProjection = voiceOwnerProjection
        )

    fun bind(
        voiceUiState: AlneMexVoiceUiState,
        chatAttachmentController: ChatAttachmentController,
        onToggleVoiceRecording: (AlneMexVoiceOwnerScope) -> Unit
    ) {
        this.voiceUiState = voiceUiState
        this.chatAttachmentController = chatAttachmentController
        this.onToggleVoiceRecording = onToggleVoiceRecording
    }

    fun clear() {
        target = null
    }

    /**
     * Unlike clear, also drops the bound references, so toggle and play do nothing until bind runs
     * again.
     */
    fun release() {
        target = null
        voiceUiState = null
        chatAttachmentController = null
        onToggleVoiceRecording = null
    }

    /**
     * Marks the claimed draft as failed before dropping the claim; with no target, no draft is
     * touched.
     */
    fun onPermissionDenied() {
        target?.let { (sessionId, draftId) ->
            ChatComposerAttachmentDraftRuntime.markVoiceFailure(sessionId, draftId)
        }
        target = null
    }

    private fun toggleRecording(draft: ChatComposerAttachmentDraft) {
        // Every action silently returns until bind has supplied state, controller and toggle hook.
        val currentVoiceUiState = voiceUiState ?: return
        val currentToggleVoiceRecording = onToggleVoiceRecording ?: return
        val voiceOwner = attachmentVoiceOwnerScope(draft.ownerKey) ?: return
        val targetPair = draft.ownerKey to draft.id
        val isActiveDraft = target == targetPair
        // Captured before the toggle so the check after it can tell whether a requested start took
        // effect.
        val requestStartsRecording = !currentVoiceUiState.isRecording

        // Another draft already owns the voice session.
        if (target != null && !isActiveDraft) return
        // A draft that is finalizing cannot be toggled again.
        if (draft.voicePhase == ChatComposerAttachmentVoicePhase.Finalizing) return
        if (!canClaimAttachmentVoiceSession(
                targetIsCurrent = isActiveDraft,
                globalVoiceActive = currentVoiceUiState.hasMaterial(),
                permissionPending = currentVoiceUiState.pendingPermissionOwner != null,
                dispatchInFlight = currentVoiceUiState.isDraftSending
            )
        ) {
            return
        }

        // The claim is taken before the toggle hook runs, so the session already belongs to this
        // draft.
        target = targetPair
        ChatComposerAttachmentDraftRuntime.updateVoicePhase(
            ownerKey = draft.ownerKey,
            draftId = draft.id,
            phase = if (requestStartsRecording) {
                ChatComposerAttachmentVoicePhase.Recording
            } else {
                ChatComposerAttachmentVoicePhase.Finalizing
            }
        )
        currentToggleVoiceRecording.invoke(voiceOwner)

        // A start was asked for, recording still isn't on and no permission prompt is pending, so
        // the start failed: mark the draft and release the claim.
        if (
            requestStartsRecording &&
            !currentVoiceUiState.isRecording &&
            currentVoiceUiState.pendingPermissionOwner == null
        ) {
            ChatComposerAttachmentDraftRuntime.markVoiceFailure(draft.ownerKey, draft.id)
            clear()
        }
    }

    private fun play(draft: ChatComposerAttachmentDraft) {
        // Plays only when the stored path still names an existing regular file.
        val playableFilePath = draft.voiceFilePath
            ?.takeIf { File(it).isFile }
            ?: return
        chatAttachmentController?.playVoiceDraft(
            localPath = playableFilePath,
            durationMillis = draft.voiceDurationMillis
        )
    }

    private fun remove(draft: ChatComposerAttachmentDraft) {
        ChatComposerAttachmentDraftRuntime.removeVoiceCopy(draft.ownerKey, draft.id)
    }
}

/** The voice owner of a composer draft owner key ("direct:<id>" or "group:<id>"); null for others. */
internal fun attachmentVoiceOwnerScope(ownerKey: String): AlneMexVoiceOwnerScope? {
    val id = ownerKey.substringAfter(':', "").trim().takeIf { it.isNotEmpty() } ?: return null
    return when (ownerKey.substringBefore(':')) {
        "direct" -> AlneMexVoiceOwnerScope.direct(id)
        "group" -> AlneMexVoiceOwnerScope.group(id)
        else -> null
    }
}

/**
 * A draft may start a voice note only while no other voice recording or draft exists, no
 * permission prompt is open and no voice draft is being sent; the draft that holds the session may
 * always toggle it.
 */
internal fun canClaimAttachmentVoiceSession(
    targetIsCurrent: Boolean,
    globalVoiceActive: Boolean,
    permissionPending: Boolean,
    dispatchInFlight: Boolean,
): Boolean = targetIsCurrent || (!globalVoiceActive && !permissionPending && !dispatchInFlight)

/**
 * While a draft records its voice note, the composer's own voice controls show no recording or
 * draft of theirs and take no input.
 */
internal fun buildAttachmentVoiceSessionProjection(
    attachmentVoiceSessionActive: Boolean,
    attachmentVoiceProjection: AlneMexVoiceOwnerProjection,
): AlneMexVoiceOwnerProjection =
    if (!attachmentVoiceSessionActive) {
        attachmentVoiceProjection
    } else {
        attachmentVoiceProjection.copy(
            isRecording = false,
            isRecordingPaused = false,
            recordingDurationMillis = 0,
            hasDraft = false,
            draftDurationMillis = 0,
            isInputAvailable = false,
        )
    }
