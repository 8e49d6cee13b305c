/*
 * Stores one composer attachment draft as an immutable value, with its locations, kind, caption,
 * reply snapshot and phases, and derives the send URI and whether the draft can be sent.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

/**
 * If voicePhase is not passed, it follows voiceFilePath: None when the path is null, otherwise
 * Ready.
 */
data class ChatComposerAttachmentDraft(
    val id: String,
    val ownerKey: String,
    val sourceUri: String,
    val sendUri: String,
    val sourceFilePath: String,
    val preparationHint: ChatAttachmentPreparationHint,
    val kind: ChatComposerAttachmentDraftKind,
    val displayName: String,
    val caption: String,
    val walletProvenance: ChatWalletProvenance,
    val replySnapshot: AlneMexReplyReferenceSnapshot?,
    val createdAtMillis: Long,
    val storageRevision: Long = 0L,
    val phase: ChatComposerAttachmentDraftPhase = ChatComposerAttachmentDraftPhase.Staging,
    val failureClass: String? = null,
    val editedFilePath: String? = null,
    val dispatchUploadId: String? = null,
    val voiceFilePath: String? = null,
    val voiceDurationMillis: Int = 0,
    val voiceWaveformBars: List<Float> = emptyList(),
    val voicePhase: ChatComposerAttachmentVoicePhase = if (voiceFilePath == null) ChatComposerAttachmentVoicePhase.None else ChatComposerAttachmentVoicePhase.Ready,
    internal val cameraCapture: ProcessOwnedCameraCapture? = null
) {
    /**
     * Parsed from sendUri on every read, not from sourceUri, so the URI that gets sent can differ
     * from the one picked.
     */
    val effectiveUri: Uri get() = Uri.parse(sendUri)
    val editable: Boolean get() = kind == ChatComposerAttachmentDraftKind.Image || kind == ChatComposerAttachmentDraftKind.Pdf
    /**
     * Requires the Ready phase and no voice step that is recording, finalizing or failed; the None
     * and Ready voice phases both pass, so drafts without voice depend only on phase.
     */
    val readyToSend: Boolean get() = phase == ChatComposerAttachmentDraftPhase.Ready && voicePhase != ChatComposerAttachmentVoicePhase.Recording && voicePhase != ChatComposerAttachmentVoicePhase.Finalizing && voicePhase != ChatComposerAttachmentVoicePhase.Failed
}
