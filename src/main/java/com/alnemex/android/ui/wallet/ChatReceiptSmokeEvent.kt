/*
 * Receipt-relevant moments a smoke step is keyed on, listed in the order the regression matrix
 * adds them.
 */
package com.alnemex.android.ui.wallet

enum class ChatReceiptSmokeEvent {
    InboundSynced,
    BottomDisplayed,
    AttachmentConsumed,
    VoicePlayedPastHalf,
}
