/*
 * Builds the status and button labels for an attachment bubble from its download state and payload
 * kind, picking raw text and passing it through alnemexText. The SQL viewer preview flag overrides
 * the stage in both labels, and actionText checks for audio before anything else.
 */
@file:JvmName("ChatAttachmentDownloadStateKt")

package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

fun ChatAttachmentDownloadState.statusText(
    payload: ParsedAlneMexChatPayload,
    hasPersistentSqlViewerPreview: Boolean = false
): String {
    // The preview flag wins over every stage. Otherwise each stage maps to a fixed text, and the
    // ready stages vary by payload kind, e.g. an Image in RemoteReady shows "Tippen zum Ansehen".
    val raw = when {
        hasPersistentSqlViewerPreview -> "Bereit zum Ansehen"
        else -> when (stage) {
        ChatAttachmentDownloadStage.NotAttachment -> ""
        ChatAttachmentDownloadStage.InlineReady -> when (payload.kind) {
            AlneMexChatPayloadKind.Audio -> "Bereit zum Abspielen"
            AlneMexChatPayloadKind.Image,
            AlneMexChatPayloadKind.Video -> "Bereit zum Ansehen"
            else -> "Bereit zum Oeffnen"
        }
        ChatAttachmentDownloadStage.RemoteReady -> when (payload.kind) {
            AlneMexChatPayloadKind.Audio -> "Tippen zum Abspielen"
            AlneMexChatPayloadKind.Image,
            AlneMexChatPayloadKind.Video -> "Tippen zum Ansehen"
            else -> "Tippen zum Laden"
        }
        ChatAttachmentDownloadStage.MissingRemoteReference -> "Anhang unvollstaendig"
        ChatAttachmentDownloadStage.MissingRelayCredentials -> "Anhang nicht bereit"
        ChatAttachmentDownloadStage.Resolving -> "Laedt..."
        ChatAttachmentDownloadStage.Cached -> "Bereit"
        // A terminal expired failure shows the expired key. Otherwise the stored error text is
        // shown, or the retryable key when that text is null.
        ChatAttachmentDownloadStage.Failed -> when {
            isTerminalExpiredFailure -> ChatAttachmentDownloadErrorPolicy.expiredMessageKey
            else -> errorText ?: ChatAttachmentDownloadErrorPolicy.retryableMessageKey
        }
        ChatAttachmentDownloadStage.Playing -> "Spielt gerade"
        }
    }
    return alnemexText(raw)
}

fun ChatAttachmentDownloadState.actionText(
    payload: ParsedAlneMexChatPayload,
    isVoicePlaying: Boolean,
    hasPersistentSqlViewerPreview: Boolean = false
): String {
    // Order matters: an Audio payload gets pause or play text in every stage, even Failed or
    // MissingRelayCredentials, before the preview flag or stage is looked at.
    val raw = when {
        payload.kind == AlneMexChatPayloadKind.Audio && isVoicePlaying -> "Pause"
        payload.kind == AlneMexChatPayloadKind.Audio -> "Abspielen"
        hasPersistentSqlViewerPreview -> "Ansehen"
        stage == ChatAttachmentDownloadStage.MissingRemoteReference ||
            stage == ChatAttachmentDownloadStage.MissingRelayCredentials -> "Nicht bereit"
        stage == ChatAttachmentDownloadStage.Failed && isTerminalExpiredFailure -> {
            ChatAttachmentDownloadErrorPolicy.expiredMessageKey
        }
        stage == ChatAttachmentDownloadStage.Failed -> "Erneut laden"
        stage == ChatAttachmentDownloadStage.Cached ||
            stage == ChatAttachmentDownloadStage.InlineReady -> "Ansehen"
        else -> "Laden"
    }
    return alnemexText(raw)
}
