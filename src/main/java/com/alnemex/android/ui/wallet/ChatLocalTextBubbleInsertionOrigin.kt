/*
 * Lists two insertion origins for a text bubble: Composer and PeerActivity.
 */
package com.alnemex.android.ui.wallet

internal enum class ChatLocalTextBubbleInsertionOrigin {
    Composer,
    PeerActivity,
}
