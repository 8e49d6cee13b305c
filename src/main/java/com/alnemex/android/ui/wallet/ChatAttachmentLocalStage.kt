/*
 * Five local attachment phases, with no behavior attached here.
 */
package com.alnemex.android.ui.wallet

enum class ChatAttachmentLocalStage {
    Remote,
    Resolving,
    LocalReady,
    Failed,
    Playing
}
