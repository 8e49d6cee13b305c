package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.RelayUploadPhase

/**
 * Stage of one chat upload as the progress bubble shows it, in the order an upload passes them.
 */
enum class ChatUploadPhase {
    Compressing,
    Preparing,
    Uploading,
    Finalizing,
    Completed,
    Failed,
}

/**
 * How a progress ring is drawn.
 */
enum class ChatUploadProgressIndicatorMode {
    Hidden,
    Indeterminate,
    Determinate,
}

internal fun relayUploadPhaseToChatUploadPhase(phase: RelayUploadPhase): ChatUploadPhase = when (phase) {
    RelayUploadPhase.Preparing -> ChatUploadPhase.Preparing
    RelayUploadPhase.Uploading -> ChatUploadPhase.Uploading
    RelayUploadPhase.Finalizing -> ChatUploadPhase.Finalizing
    RelayUploadPhase.Completed -> ChatUploadPhase.Completed
}
