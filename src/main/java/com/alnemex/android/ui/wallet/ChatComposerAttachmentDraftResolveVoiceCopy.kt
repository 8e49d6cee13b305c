/*
 * Copies a recorded voice file into the draft's directory and marks the draft's voice as ready,
 * with its duration and waveform. On a copy failure the runtime records a voice failure instead.
 * On success the updated draft is written to the manifest at once, and any voice file it no longer
 * references is deleted.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import java.io.File

internal suspend fun resolveVoiceCopy(
    source: File,
    context: Context,
    ownerKey: String,
    draftId: String,
    durationMillis: Int,
    waveformBars: List<Float>
): Boolean {
    require(source.isFile && source.length() > 0L)
    val store = ChatComposerAttachmentDraftStore(context.applicationContext)
    // A failed copy is reported through the runtime rather than thrown, so the caller only sees
    // false.
    val adopted = runCatching { store.adoptVoiceCopy(draftId, source) }
        .getOrElse {
            ChatComposerAttachmentDraftRuntime.markVoiceFailure(ownerKey, draftId)
            return false
        }
    var previousVoice: String? = null
    val updated = ChatComposerAttachmentDraftRuntime.update(ownerKey, draftId) {
        previousVoice = it.voiceFilePath
        it.copy(
            voiceFilePath = adopted.file.absolutePath,
            voiceDurationMillis = durationMillis.coerceAtLeast(0),
            voiceWaveformBars = sanitizeVoiceWaveformBars(waveformBars)
                ?: alneMexFallbackVoiceWaveformBars,
            voicePhase = ChatComposerAttachmentVoicePhase.Ready
        )
    }
    if (updated) {
        // Reads the draft back from the runtime, so the manifest stores exactly what the update
        // produced.
        ChatComposerAttachmentDraftRuntime.drafts.value[ownerKey].orEmpty()
            .firstOrNull { it.id == draftId }
            ?.let { store.persist(it) }
        // The store always writes voice-1.m4a, so the previous path usually equals the new one and
        // nothing is deleted.
        previousVoice?.takeIf { it != adopted.file.absolutePath }
            ?.let(ChatComposerAttachmentDraftRuntime::deleteOwnedDraftFile)
    } else {
        ChatComposerAttachmentDraftRuntime.deleteOwnedDraftFile(adopted.file.absolutePath)
    }
    return updated
}
