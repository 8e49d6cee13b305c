/*
 * Fixed gift rules: never inside identity-ready, afterwards only for Gift, in backup outside first
 * run.
 */
package com.alnemex.android.growth

object GrowthGiftPresentationPolicy {
    fun showInsideIdentityReady(): Boolean = false

    fun showAfterIdentityReady(continuation: GrowthIdentityReadyContinuation): Boolean =
        continuation == GrowthIdentityReadyContinuation.Gift

    fun showInBackup(activeFirstRun: Boolean): Boolean = !activeFirstRun
}
