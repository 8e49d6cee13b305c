/*
 * Reports the plan's catch-up as finished when no result is available, recording it as not
 * succeeded.
 */
package com.alnemex.android.ui.wallet

    internal fun completeDormantCatchupWithoutResult(
        dormantCatchupScheduler: KasiaDormantCatchupScheduler,
        walletAddress: String,
        plan: KasiaDormantCatchupPlan,
    ) {
        // The completion time is the system clock at this call.
        dormantCatchupScheduler.complete(
            walletAddress = walletAddress,
            peerAddress = plan.peerAddress,
            succeeded = false,
            nowMillis = System.currentTimeMillis(),
        )
    }
