/*
 * Runs the composer's voice capture as a small state machine over one shared AlneMexVoiceUiState.
 * toggleVoiceRecording starts a MediaRecorder into a cache file, toggleVoiceRecordingPause pauses
 * and resumes it, and finalizeVoiceRecordingDraft stops it and turns the file into a draft. A
 * draft is then previewed, discarded, or taken for sending. After sending,
 * restoreVoiceDraftAfterSend or completeVoiceDraftSend must follow to clear isDraftSending.
 * ownerScope marks who holds the material: pause, preview, discard and send-taking return or throw
 * for a different owner. Elapsed time is a banked base plus a running start timestamp, so paused
 * time is never counted.
 */
package com.alnemex.android.ui.wallet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.i18n.alnemexText
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Recordings shorter than this are dropped instead of becoming a draft. */
private const val minimumVoiceDraftMillis = 500

/**
 * Adds the running segment to the banked time. Example: base 3,000 ms, start at 10,000 and now
 * 12,500 gives 5,500 ms. A paused recording has no start time, so only the base counts. A clock
 * that went backwards adds 0 instead of a negative value.
 */
private fun elapsedVoiceRecordingMillis(voiceUiState: AlneMexVoiceUiState, nowMillis: Long): Int {
    val running = voiceUiState.recordingStartedAtMillis?.let { (nowMillis - it).coerceAtLeast(0L).toInt() } ?: 0
    return voiceUiState.recordingBaseMillis + running
}

/**
 * Resets the recording fields only. It neither stops nor releases the recorder, so callers must
 * keep the recorder reference first if it still needs stopping.
 */
private fun clearVoiceRecording(voiceUiState: AlneMexVoiceUiState) {
    voiceUiState.recorder = null
    voiceUiState.recordingFile = null
    voiceUiState.isRecording = false
    voiceUiState.isRecordingPaused = false
    voiceUiState.recordingStartedAtMillis = null
    voiceUiState.recordingBaseMillis = 0
    voiceUiState.recordingDurationMillis = 0
}

/**
 * Drops the draft and its append base from the state without deleting any files. The waveform
 * returns to the fallback bars, and ownerScope is left unchanged.
 */
internal fun clearVoiceDraft(voiceUiState: AlneMexVoiceUiState) {
    voiceUiState.draftFile = null
    voiceUiState.draftDurationMillis = 0
    voiceUiState.draftWaveformBars = alneMexFallbackVoiceWaveformBars
    voiceUiState.appendBaseFile = null
}

/**
 * Any exception from the log call is swallowed, so a logging problem never interrupts a voice
 * action.
 */
private suspend fun logVoice(diagnosticLogRepository: DiagnosticLogRepository, event: String, details: String? = null) {
    runCatching { diagnosticLogRepository.log(level = "INFO", category = "voice", event = event, details = details) }
}

/**
 * Stops the running recording and keeps it as the owner's voice draft; a recording under half a
 * second, or one whose file stayed empty, is deleted instead.
 */
internal suspend fun finalizeVoiceRecordingDraft(
    voiceUiState: AlneMexVoiceUiState,
    context: Context,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    ownerScope: AlneMexVoiceOwnerScope,
) {
    // No recorder means nothing is running. A second call, such as a double tap while the first
    // stop is still on the IO dispatcher, returns here because the state was cleared before the
    // suspension.
    val recorder = voiceUiState.recorder ?: return
    val file = voiceUiState.recordingFile
    // The duration is read before the state is cleared, because clearing drops the base and start
    // time it is computed from.
    val durationMillis = elapsedVoiceRecordingMillis(voiceUiState, System.currentTimeMillis())
    clearVoiceRecording(voiceUiState)
    // Stop and release run on the IO dispatcher. Release is attempted even when stop throws, and
    // only the stop outcome decides whether the file is usable.
    val stopped = withContext(Dispatchers.IO) {
        val result = runCatching { recorder.stop() }.isSuccess
        runCatching { recorder.release() }
        result
    }
    // Any one of these drops the take: a failed stop, a missing or empty file, or a length under
    // 500 ms, such as a 400 ms tap. The file, if any, is deleted and ownerScope is not touched.
    if (!stopped || file == null || !file.isFile || file.length() <= 0L || durationMillis < minimumVoiceDraftMillis) {
        withContext(Dispatchers.IO) { runCatching { file?.delete() } }
        logVoice(diagnosticLogRepository, "voice_recording_dropped", "durationMs=$durationMillis")
        return
    }
    // The new draft starts with the fallback waveform; nothing here measures real bars from the
    // file.
    voiceUiState.ownerScope = ownerScope
    voiceUiState.draftFile = file
    voiceUiState.draftDurationMillis = durationMillis
    voiceUiState.draftWaveformBars = alneMexFallbackVoiceWaveformBars
    logVoice(diagnosticLogRepository, "voice_draft_ready", "durationMs=$durationMillis")
}

/**
 * Starts a recording for the owner, or finishes the owner's running one into a draft. Without the
 * microphone permission the owner waits for the permission prompt instead. Another owner's voice
 * material blocks a start.
 */
internal fun toggleVoiceRecording(
    voiceOwnerProjection: AlneMexVoiceOwnerProjection,
    voiceUiState: AlneMexVoiceUiState,
    context: Context,
    voicePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    workUiState: AlneMexWorkUiState,
    chatAttachmentController: ChatAttachmentController,
    chatAttachmentUiState: MutableState<ChatAttachmentUiState>,
    owner: AlneMexVoiceOwnerScope,
) {
    // While a recording runs, only its owner can stop it. The stop runs in a launched coroutine
    // because finalizing suspends.
    if (voiceUiState.isRecording) {
        if (voiceUiState.ownerScope != owner) return
        scope.launch { finalizeVoiceRecordingDraft(voiceUiState, context, scope, diagnosticLogRepository, owner) }
        return
    }
    // Starting is blocked while input is unavailable, while a draft is being sent, and while
    // another owner still holds voice material.
    if (!voiceOwnerProjection.isInputAvailable || voiceUiState.isDraftSending) return
    if (voiceUiState.hasMaterial() && voiceUiState.ownerScope != owner) return
    // Without RECORD_AUDIO, the requesting owner is remembered and the system prompt opens; no
    // recording starts in this call.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        voiceUiState.pendingPermissionOwner = owner
        voicePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Any playing voice message is stopped before the microphone is opened.
    chatAttachmentController.stopVoicePlayback()
    // Recordings go into a voice folder in the app cache, one new file per start, named after the
    // current time in milliseconds.
    val directory = File(context.cacheDir, "voice").apply { mkdirs() }
    val file = File(directory, "voice_${System.currentTimeMillis()}.m4a")
    // createdRecorder holds the instance outside runCatching, so a recorder whose prepare or start
    // threw can still be released in the failure branch.
    var createdRecorder: MediaRecorder? = null
    val recorder = runCatching {
        @Suppress("DEPRECATION")
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()).also { createdRecorder = it }.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44_100)
            setAudioEncodingBitRate(64_000)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
    }.getOrElse { error ->
        runCatching { createdRecorder?.release() }
        runCatching { file.delete() }
        // A failed start sets the screen error and returns with any earlier draft untouched,
        // because no state field has been changed yet.
        workUiState.error = alnemexText("Aufnahme konnte nicht gestartet werden.")
        scope.launch { logVoice(diagnosticLogRepository, "voice_recording_start_failed", error.javaClass.simpleName) }
        return
    }
    // A new recording replaces an earlier draft of the same owner.
    voiceUiState.draftFile?.let { previous -> scope.launch(Dispatchers.IO) { runCatching { previous.delete() } } }
    // Because of the owner check above, any draft replaced here belongs to this owner. Clearing
    // also drops its append base and waveform.
    clearVoiceDraft(voiceUiState)
    voiceUiState.ownerScope = owner
    // The pending permission owner is cleared now that recording has actually begun.
    voiceUiState.pendingPermissionOwner = null
    voiceUiState.recorder = recorder
    voiceUiState.recordingFile = file
    voiceUiState.isRecording = true
    voiceUiState.isRecordingPaused = false
    // A fresh take has no banked time yet; the elapsed clock runs from the start timestamp set
    // last.
    voiceUiState.recordingBaseMillis = 0
    voiceUiState.recordingStartedAtMillis = System.currentTimeMillis()
}

/** Pauses or resumes the owner's running recording; the paused time does not count. */
internal fun toggleVoiceRecordingPause(
    voiceUiState: AlneMexVoiceUiState,
    workUiState: AlneMexWorkUiState,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    owner: AlneMexVoiceOwnerScope,
) {
    val recorder = voiceUiState.recorder ?: return
    if (!voiceUiState.isRecording || voiceUiState.ownerScope != owner) return
    val now = System.currentTimeMillis()
    // State fields change only after pause or resume returns, so a throwing recorder leaves them
    // as they were. Example: 2 s recorded, paused 5 s, resumed 1 s gives a 2,000 ms base plus a
    // 1,000 ms running segment, 3,000 ms in all.
    runCatching {
        if (voiceUiState.isRecordingPaused) {
            recorder.resume()
            voiceUiState.recordingStartedAtMillis = now
            voiceUiState.isRecordingPaused = false
        } else {
            recorder.pause()
            // Pausing banks the elapsed time and clears the start timestamp, so the paused gap is
            // never counted.
            voiceUiState.recordingBaseMillis = elapsedVoiceRecordingMillis(voiceUiState, now)
            voiceUiState.recordingDurationMillis = voiceUiState.recordingBaseMillis
            voiceUiState.recordingStartedAtMillis = null
            voiceUiState.isRecordingPaused = true
        }
    }.onFailure { error ->
        workUiState.error = alnemexText("Aufnahme konnte nicht pausiert werden.")
        scope.launch { logVoice(diagnosticLogRepository, "voice_recording_pause_failed", error.javaClass.simpleName) }
    }
}

/** Plays or pauses the owner's voice draft. */
internal fun playVoiceDraftPreview(
    voiceOwnerProjection: AlneMexVoiceOwnerProjection,
    voiceUiState: AlneMexVoiceUiState,
    chatAttachmentController: ChatAttachmentController,
    owner: AlneMexVoiceOwnerScope,
) {
    // Preview needs the same owner, a draft according to the projection, and a file that still
    // exists on disk; otherwise nothing plays.
    if (voiceUiState.ownerScope != owner || !voiceOwnerProjection.hasDraft) return
    val file = voiceUiState.draftFile?.takeIf(File::isFile) ?: return
    chatAttachmentController.playVoiceDraft(file.absolutePath, voiceUiState.draftDurationMillis)
}

/** Throws away the owner's recording or draft and its files. */
internal fun discardVoiceDraft(
    voiceUiState: AlneMexVoiceUiState,
    chatAttachmentController: ChatAttachmentController,
    chatAttachmentUiState: MutableState<ChatAttachmentUiState>,
    messageDraft: MutableState<String>,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    workUiState: AlneMexWorkUiState,
    owner: AlneMexVoiceOwnerScope,
) {
    // Discard is refused for another owner and while a draft is being sent.
    if (voiceUiState.ownerScope != owner || voiceUiState.isDraftSending) return
    chatAttachmentController.stopVoicePlayback()
    // References are taken before clearing, so the UI empties at once while the recorder and files
    // are handled on the IO dispatcher.
    val recorder = voiceUiState.recorder
    val recordingFile = voiceUiState.recordingFile
    val draftFile = voiceUiState.draftFile
    val appendBaseFile = voiceUiState.appendBaseFile
    clearVoiceRecording(voiceUiState)
    clearVoiceDraft(voiceUiState)
    // Ownership is released together with the material.
    voiceUiState.ownerScope = null
    scope.launch(Dispatchers.IO) {
        // The draft file is deleted here, separately from the recorder, recording file and append
        // base handed to discardVoiceDraftFiles.
        discardVoiceDraftFiles(recorder, recordingFile, appendBaseFile)
        runCatching { draftFile?.delete() }
        logVoice(diagnosticLogRepository, "voice_draft_discarded")
    }
}

/**
 * Hands the owner's voice draft to the send, finishing a running recording first. The draft
 * leaves the composer while it is sent; [restoreVoiceDraftAfterSend] puts it back if the send
 * fails. Throws when the owner has no draft.
 */
internal suspend fun takeVoiceDraftForSend(
    voiceUiState: AlneMexVoiceUiState,
    workUiState: AlneMexWorkUiState,
    chatAttachmentController: ChatAttachmentController,
    context: Context,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    chatAttachmentUiState: MutableState<ChatAttachmentUiState>,
    owner: AlneMexVoiceOwnerScope,
): AlneMexVoiceDraftSendSnapshot {
    // Throws IllegalStateException when a different owner holds the voice state at the time of
    // this call.
    check(voiceUiState.ownerScope == owner) { "voice_draft_owner_changed" }
    // A running recording is finalized first. If finalizing drops it as too short or empty, the
    // next check throws voice_draft_missing.
    if (voiceUiState.isRecording) {
        finalizeVoiceRecordingDraft(voiceUiState, context, scope, diagnosticLogRepository, owner)
    }
    val file = checkNotNull(voiceUiState.draftFile?.takeIf(File::isFile)) { "voice_draft_missing" }
    chatAttachmentController.stopVoicePlayback()
    // The snapshot keeps the file, length and waveform, so the draft can be cleared from the state
    // while the send still holds the file.
    val snapshot = AlneMexVoiceDraftSendSnapshot(
        ownerScope = owner,
        file = file,
        durationMillis = voiceUiState.draftDurationMillis,
        waveformBars = voiceUiState.draftWaveformBars,
    )
    clearVoiceDraft(voiceUiState)
    // ownerScope stays set, and isDraftSending blocks new recordings and discards until
    // restoreVoiceDraftAfterSend or completeVoiceDraftSend resets it.
    voiceUiState.isDraftSending = true
    return snapshot
}

/** A failed send gives the draft back to its owner, unless a new recording or draft exists. */
internal fun restoreVoiceDraftAfterSend(
    voiceUiState: AlneMexVoiceUiState,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    snapshot: AlneMexVoiceDraftSendSnapshot,
) {
    // The sending flag is reset first, so it clears even when the restore below is skipped.
    voiceUiState.isDraftSending = false
    // Newer voice material takes precedence over the failed draft, and a file deleted in the
    // meantime cannot be restored. The append base is not restored either.
    if (voiceUiState.hasMaterial() || !snapshot.file.isFile) return
    voiceUiState.ownerScope = snapshot.ownerScope
    voiceUiState.draftFile = snapshot.file
    voiceUiState.draftDurationMillis = snapshot.durationMillis
    voiceUiState.draftWaveformBars = snapshot.waveformBars
    scope.launch { logVoice(diagnosticLogRepository, "voice_draft_restored_after_send") }
}

/** A sent draft ends the send; its recording file is no longer needed. */
internal fun completeVoiceDraftSend(
    voiceUiState: AlneMexVoiceUiState,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    snapshot: AlneMexVoiceDraftSendSnapshot,
) {
    voiceUiState.isDraftSending = false
    // Ownership is released only when no draft and no recorder are left.
    if (voiceUiState.draftFile == null && voiceUiState.recorder == null) voiceUiState.ownerScope = null
    scope.launch(Dispatchers.IO) {
        // The sent file is deleted on the IO dispatcher after the state has been updated.
        runCatching { snapshot.file.delete() }
        logVoice(diagnosticLogRepository, "voice_draft_sent", "durationMs=${snapshot.durationMillis}")
    }
}
