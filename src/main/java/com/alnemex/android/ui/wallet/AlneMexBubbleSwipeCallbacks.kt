/*
 * Pairs the handlers for the reply and reaction swipe results.
 */
package com.alnemex.android.ui.wallet

data class AlneMexBubbleSwipeCallbacks(
    val onReply: () -> Unit,
    val onReaction: () -> Unit
)
