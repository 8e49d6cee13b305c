/*
 * Chat may display in every state except Pending.
 */
package com.alnemex.android.ui.wallet

enum class ChatPreviewReadiness {
    Pending,
    Ready,
    DegradedReady;

    val allowsChatDisplay: Boolean
        get() = this != Pending
}
