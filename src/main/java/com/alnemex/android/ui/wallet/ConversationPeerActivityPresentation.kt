/*
 * Private state that pairs a peer-activity indicator flag with the handoff and ready entry keys.
 */
package com.alnemex.android.ui.wallet

private data class ConversationPeerActivityPresentation(
    val showIndicator: Boolean,
    val handoffEntryKey: String?,
    val readyEntryKey: String?,
)
