/*
 * Nine display stages that ChatAttachmentDownloadStatePolicy picks between for an attachment.
 */
package com.alnemex.android.ui.wallet

enum class ChatAttachmentDownloadStage {
    NotAttachment,
    InlineReady,
    RemoteReady,
    MissingRemoteReference,
    MissingRelayCredentials,
    Resolving,
    Cached,
    Failed,
    Playing
}
