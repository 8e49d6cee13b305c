/*
 * Asks the scheduler to mark the plan's peer as started for this wallet and returns the
 * scheduler's Boolean answer unchanged.
 */
package com.alnemex.android.ui.wallet

    internal fun markDormantCatchupStarted(
        dormantCatchupScheduler: KasiaDormantCatchupScheduler,
        walletAddress: String,
        plan: KasiaDormantCatchupPlan,
    ): Boolean =
        dormantCatchupScheduler.markStarted(
            walletAddress = walletAddress,
            peerAddress = plan.peerAddress,
        )
