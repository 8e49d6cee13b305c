/*
 * Checks a triple of last visible index, was-at-tail and preserved-hidden-tail against the initial
 * terminal index.
 */
package com.alnemex.android.ui.wallet

private fun Triple<Int, Boolean, Boolean>.matchesTerminalIndex(initialTerminalIndex: Int): Boolean {
    val (lastVisibleIndex, wasAtTail, preservedHiddenTail) = this
    // For example, with last visible 5, terminal 4 and no hidden tail, 5 - 1 equals 4, so the
    // result is false.
    return lastVisibleIndex > 0 &&
        wasAtTail &&
        (preservedHiddenTail || lastVisibleIndex - 1 != initialTerminalIndex)
}
