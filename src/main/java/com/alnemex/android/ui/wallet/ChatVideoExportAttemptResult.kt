/*
 * Outcome of one attempt; `Failed` may carry no cause.
 */
package com.alnemex.android.ui.wallet

internal sealed interface ChatVideoExportAttemptResult {
    data object Completed : ChatVideoExportAttemptResult
    data class Failed(val cause: Throwable? = null) : ChatVideoExportAttemptResult
}
