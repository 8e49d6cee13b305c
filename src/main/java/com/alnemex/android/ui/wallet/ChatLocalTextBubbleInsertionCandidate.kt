/*
 * One displayed chat bubble as seen by the insertion policy: key, direction and plain-text flag.
 */
package com.alnemex.android.ui.wallet

internal data class ChatLocalTextBubbleInsertionCandidate(
    val key: String,
    val isOutbound: Boolean,
    val isPlainText: Boolean,
)
