/*
 * Chooses which peer a dormant catch-up should contact next and how long to wait before doing so.
 * plan normalizes and dedupes the addresses and gives each one a due time from its stored state
 * via nextDueAtMillis. It then picks the earliest due time, breaking ties by older last attempt
 * and then by address. Due times after a failure come from failureRetryMillis's exponential
 * backoff, and spacingMillis divides the peer window among a number of peers.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

internal object KasiaDormantCatchupPolicy {
    const val peerWindowMillis = 15 * 60 * 1000L
    const val failureRetryBaseMillis = 30 * 1000L
    const val failureRetryMaxMillis = 5 * 60 * 1000L
    private const val minimumSpacingMillis = 1_000L

    fun plan(
        peerAddresses: List<String>,
        peerStates: Map<String, KasiaDormantCatchupPeerState>,
        nowMillis: Long,
    ): KasiaDormantCatchupPlan? {
        // Tie-breaking matters mostly for peers that are due now. Two peers with no state both get
        // nowMillis, so the one with the smaller lastAttemptAtMillis (0 if absent) wins, and after
        // that the alphabetically smaller address wins.
        val selectedPeer = peerAddresses
            .mapNotNull(::normalized)
            .distinct()
            .minWithOrNull(
                compareBy<String> { peerAddress -> nextDueAtMillis(peerStates[peerAddress], nowMillis) }
                    .thenBy { peerAddress -> peerStates[peerAddress]?.lastAttemptAtMillis ?: 0L }
                    .thenBy { peerAddress -> peerAddress }
            )
            ?: return null
        val nextDueAtMillis = nextDueAtMillis(peerStates[selectedPeer], nowMillis)
        return KasiaDormantCatchupPlan(
            peerAddress = selectedPeer,
            waitMillis = (nextDueAtMillis - nowMillis).coerceAtLeast(0L),
        )
    }

    fun failureRetryMillis(consecutiveFailures: Int): Long {
        // Base delay doubles per consecutive failure (at most 2^4), capped at the maximum.
        val exponent = (consecutiveFailures.coerceAtLeast(1) - 1).coerceAtMost(4)
        // Example: 3 failures give exponent 2 and 120000 ms, while 5 failures give exponent 4 and
        // 480000 ms, which is capped to 300000 ms. Counts of 0 or less are treated as 1 and give
        // 30000 ms.
        return (failureRetryBaseMillis * (1L shl exponent))
            .coerceAtMost(failureRetryMaxMillis)
    }

    fun spacingMillis(peerCount: Int): Long {
        if (peerCount <= 0) return peerWindowMillis
        // Example: 4 peers give 900000 / 4 = 225000 ms. Above 900 peers the quotient drops under
        // 1000 and is raised to it.
        return (peerWindowMillis / peerCount).coerceAtLeast(minimumSpacingMillis)
    }

    private fun normalized(value: String): String? =
        value.trim().lowercase(Locale.US).takeIf(String::isNotEmpty)

    private fun nextDueAtMillis(state: KasiaDormantCatchupPeerState?, nowMillis: Long): Long {
        if (state == null) return nowMillis
        // A failure counts only when it is newer than the last success. Otherwise the success
        // window applies, so a peer that succeeded at time t is next due at t plus 15 minutes.
        if (state.lastFailureAtMillis > state.lastSuccessAtMillis && state.consecutiveFailures > 0) {
            return state.lastFailureAtMillis + failureRetryMillis(state.consecutiveFailures)
        }
        if (state.lastSuccessAtMillis > 0L) {
            return state.lastSuccessAtMillis + peerWindowMillis
        }
        return nowMillis
    }
}
