/*
 * Asks the scheduler for a catch-up plan over the given peers at the current time, returning its
 * plan or null.
 */
package com.alnemex.android.ui.wallet

    internal fun planDormantCatchup(
        dormantCatchupScheduler: KasiaDormantCatchupScheduler,
        walletAddress: String,
        eligiblePeers: List<String>,
    ): KasiaDormantCatchupPlan? =
        dormantCatchupScheduler.plan(
            walletAddress = walletAddress,
            peerAddresses = eligiblePeers,
            nowMillis = System.currentTimeMillis(),
        )
