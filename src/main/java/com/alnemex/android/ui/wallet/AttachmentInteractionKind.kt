/*
 * Possible actions that AttachmentInteractionPolicy chooses for an attachment message.
 */
package com.alnemex.android.ui.wallet

enum class AttachmentInteractionKind {
    None,
    OpenAttachment,
    StartVoicePlayback,
    StopVoicePlayback,
}
