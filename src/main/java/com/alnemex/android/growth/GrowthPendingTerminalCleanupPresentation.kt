/*
 * Cleanup flags from the terminal cleanup policy; at most one of them is ever true.
 */
package com.alnemex.android.growth

data class GrowthPendingTerminalCleanupPresentation(
    val removePendingFromMemory: Boolean,
    val revealTerminalForRetry: Boolean,
)
