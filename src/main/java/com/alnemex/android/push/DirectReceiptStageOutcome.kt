/*
 * Staging result: a ready claim, nothing to stage (already pending or terminal), or unavailable.
 */
package com.alnemex.android.push

sealed interface DirectReceiptStageOutcome {
    data class Ready(
        val claim: DirectReceiptAttemptClaim,
    ) : DirectReceiptStageOutcome

    data object DurablePendingOrTerminal : DirectReceiptStageOutcome

    data object Unavailable : DirectReceiptStageOutcome
}
