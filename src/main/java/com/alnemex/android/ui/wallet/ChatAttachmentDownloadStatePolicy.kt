/*
 * Derives a ChatAttachmentDownloadState from a parsed payload, the bubble's runtime state and
 * optional exact-SQL overrides. It first works out whether inline content, a remote reference and
 * relay credentials are available. It then picks one stage by priority, with live playback and
 * bubble state outranking payload contents, and passes the bubble's error through
 * ChatAttachmentDownloadErrorPolicy.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ParsedAlneMexChatPayload

object ChatAttachmentDownloadStatePolicy {
    fun stateFor(
        payload: ParsedAlneMexChatPayload,
        bubbleState: AttachmentBubbleState?,
        isVoicePlaying: Boolean,
        hasLocalRelayCredentialFallback: Boolean = false,
        hasExactSqlRemoteReference: Boolean? = null,
        hasExactSqlRemoteCredentials: Boolean? = null,
        exactSqlActionOwnsCredentialResolution: Boolean = false
    ): ChatAttachmentDownloadState {
        if (!payload.isMedia) {
            return ChatAttachmentDownloadState(
                stage = ChatAttachmentDownloadStage.NotAttachment,
                hasInlinePayload = false,
                hasRemoteReference = false,
                requiresRelayCredentials = false,
                hasRequiredCredentials = false,
                errorText = null
            )
        }

        val hasInline = !payload.inlineContentBase64.isNullOrBlank()
        val remoteReference = payload.downloadUrl
        // A remote reference needs both a download URL and a keyBase64 value, so a URL alone
        // counts as missing.
        val hasRemote = !remoteReference.isNullOrBlank() &&
            !payload.keyBase64.isNullOrBlank()
        // A null exact-SQL reference flag falls back to the payload's own check, while true or
        // false overrides it.
        val hasExactSqlRemote = hasExactSqlRemoteReference ?: hasRemote
        // sftp downloads go through the relay and need relay credentials
        val requiresRelay = remoteReference
            ?.trim()
            ?.startsWith("sftp://", ignoreCase = true) == true
        // When the exact-SQL action resolves credentials itself, credentials count as present and
        // no relay is reported as required.
        val ownsCredentialResolution = exactSqlActionOwnsCredentialResolution &&
            hasExactSqlRemoteReference == true
        val requiresExactSqlRelay = when {
            ownsCredentialResolution -> false
            hasExactSqlRemoteReference == true -> hasExactSqlRemoteCredentials == false
            else -> requiresRelay
        }
        val hasPayloadCredentials = if (requiresRelay) {
            (!payload.relayUser.isNullOrBlank() && !payload.relayPassword.isNullOrBlank()) ||
                hasLocalRelayCredentialFallback
        } else {
            true
        }
        val hasCredentials = if (ownsCredentialResolution) {
            true
        } else {
            hasExactSqlRemoteCredentials ?: hasPayloadCredentials
        }
        // The first match wins: playback, then resolving, error, cached file and inline content,
        // and only after those the remote reference and credential checks.
        val stage = when {
            isVoicePlaying -> ChatAttachmentDownloadStage.Playing
            bubbleState?.isResolving == true -> ChatAttachmentDownloadStage.Resolving
            bubbleState?.error?.isNotBlank() == true -> ChatAttachmentDownloadStage.Failed
            bubbleState?.localPath?.isNotBlank() == true -> ChatAttachmentDownloadStage.Cached
            hasInline -> ChatAttachmentDownloadStage.InlineReady
            !hasExactSqlRemote -> ChatAttachmentDownloadStage.MissingRemoteReference
            !hasCredentials -> ChatAttachmentDownloadStage.MissingRelayCredentials
            else -> ChatAttachmentDownloadStage.RemoteReady
        }
        return ChatAttachmentDownloadState(
            stage = stage,
            hasInlinePayload = hasInline,
            hasRemoteReference = hasExactSqlRemote,
            requiresRelayCredentials = requiresExactSqlRelay,
            hasRequiredCredentials = hasCredentials,
            errorText = ChatAttachmentDownloadErrorPolicy.userFacingErrorText(bubbleState?.error),
            isTerminalExpiredFailure = ChatAttachmentDownloadErrorPolicy.isExpiredDownloadFailure(bubbleState?.error)
        )
    }
}
