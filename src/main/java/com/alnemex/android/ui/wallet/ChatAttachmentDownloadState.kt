/*
 * Holds an attachment's download stage and flags, and derives whether the attachment can be opened
 * or tapped.
 */
package com.alnemex.android.ui.wallet

data class ChatAttachmentDownloadState(
    val stage: ChatAttachmentDownloadStage,
    val hasInlinePayload: Boolean,
    val hasRemoteReference: Boolean,
    val requiresRelayCredentials: Boolean,
    val hasRequiredCredentials: Boolean,
    val errorText: String?,
    val isTerminalExpiredFailure: Boolean = false
) {
    val canAttemptOpen: Boolean
        get() = stage == ChatAttachmentDownloadStage.InlineReady ||
            stage == ChatAttachmentDownloadStage.RemoteReady ||
            stage == ChatAttachmentDownloadStage.Cached ||
            stage == ChatAttachmentDownloadStage.Playing

    /**
     * A Failed attachment stays tappable for a retry unless the failure is a terminal expiry.
     * Resolving, missing-reference, missing-credential and non-attachment stages allow neither
     * action.
     */
    val canTriggerAction: Boolean
        get() = canAttemptOpen ||
            (stage == ChatAttachmentDownloadStage.Failed && !isTerminalExpiredFailure)
}
