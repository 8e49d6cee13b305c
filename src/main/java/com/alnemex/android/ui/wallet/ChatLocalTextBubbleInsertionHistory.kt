/*
 * Holds a baseline of ordered bubble keys and the last handled send request counter.
 */
package com.alnemex.android.ui.wallet

private class ChatLocalTextBubbleInsertionHistory {
    var orderedKeys: List<String>? = null
    var lastHandledRequest = 0
}
