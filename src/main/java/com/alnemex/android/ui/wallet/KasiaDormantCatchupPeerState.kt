/*
 * Per-peer catch-up history; zero defaults stand for a peer with no recorded attempts.
 */
package com.alnemex.android.ui.wallet

data class KasiaDormantCatchupPeerState(
    val lastSuccessAtMillis: Long = 0L,
    val lastFailureAtMillis: Long = 0L,
    val consecutiveFailures: Int = 0,
    val lastAttemptAtMillis: Long = 0L,
)
