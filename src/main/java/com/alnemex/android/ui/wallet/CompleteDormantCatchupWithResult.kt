/*
 * Reports the plan's catch-up as finished, passing the caller's success flag through unchanged.
 */
package com.alnemex.android.ui.wallet

    internal fun completeDormantCatchupWithResult(
        dormantCatchupScheduler: KasiaDormantCatchupScheduler,
        walletAddress: String,
        plan: KasiaDormantCatchupPlan,
        succeeded: Boolean,
    ) {
        // Only peerAddress is read from the plan, and the time comes from the system clock.
        dormantCatchupScheduler.complete(
            walletAddress = walletAddress,
            peerAddress = plan.peerAddress,
            succeeded = succeeded,
            nowMillis = System.currentTimeMillis(),
        )
    }
