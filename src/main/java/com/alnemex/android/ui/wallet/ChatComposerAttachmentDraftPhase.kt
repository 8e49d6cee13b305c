/*
 * Lifecycle phases of a composer attachment draft; manifest decoding always yields Ready.
 */
package com.alnemex.android.ui.wallet

enum class ChatComposerAttachmentDraftPhase {
    Staging,
    Ready,
    Failed,
}
