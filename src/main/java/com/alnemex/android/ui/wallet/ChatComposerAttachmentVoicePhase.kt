/*
 * Names the states a composer voice attachment can be in.
 */
package com.alnemex.android.ui.wallet

enum class ChatComposerAttachmentVoicePhase {
    None,
    Recording,
    Finalizing,
    Ready,
    Failed
}
