/*
 * Reports the dormant catch-up for the plan's peer as finished, always with succeeded set to
 * false.
 */
package com.alnemex.android.ui.wallet

    internal fun completeDormantCatchup(
        dormantCatchupScheduler: KasiaDormantCatchupScheduler,
        walletAddress: String,
        plan: KasiaDormantCatchupPlan,
    ) {
        // The completion timestamp is the system clock at the moment of this call.
        dormantCatchupScheduler.complete(
            walletAddress = walletAddress,
            peerAddress = plan.peerAddress,
            succeeded = false,
            nowMillis = System.currentTimeMillis(),
        )
    }
