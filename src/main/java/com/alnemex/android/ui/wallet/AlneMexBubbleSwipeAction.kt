/*
 * Swipe results: Reply past the right threshold, Reaction past the left one.
 */
package com.alnemex.android.ui.wallet

enum class AlneMexBubbleSwipeAction {
    Reply,
    Reaction
}
