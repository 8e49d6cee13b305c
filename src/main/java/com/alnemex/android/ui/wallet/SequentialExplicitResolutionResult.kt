/*
 * Records how far a sequence of resolutions got and which input index failed, if any.
 */
package com.alnemex.android.ui.wallet

internal data class SequentialExplicitResolutionResult<T>(
    val requestedCount: Int,
    val completed: List<T>,
    val failedInputIndex: Int?
) {
    val completedCount: Int get() = completed.size
    /**
     * True only with no failure and exactly as many results as requested.
     */
    val isComplete: Boolean
        get() = failedInputIndex == null && completedCount == requestedCount
}
