package com.alnemex.android.growth

/**
 * Completion requires exactly Applied; any other clear outcome blocks it.
 */
object GrowthDirectInstallReferrerCompletionPolicy {
    /**
     * Completion may run only after the clear was applied; other clear
     * outcomes leave the stage as it is.
     */
    fun shouldMarkCompleted(clearResult: GrowthPendingInviteCasResult): Boolean =
        clearResult == GrowthPendingInviteCasResult.Applied
}
