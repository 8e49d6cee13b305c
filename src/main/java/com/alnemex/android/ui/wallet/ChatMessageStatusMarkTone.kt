/*
 * Three tones a chat message's status mark can be drawn in: muted, read or error.
 */
package com.alnemex.android.ui.wallet

enum class ChatMessageStatusMarkTone {
    Muted,
    Read,
    Error,
}
