package com.alnemex.android.ui.wallet

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ChatAttachmentResolutionSingleFlight(
    stripeCount: Int = 64,
) {
    init {
        require(stripeCount > 0)
    }

    private val stripes = Array(stripeCount) { Mutex() }

    // Resolutions for authorities mapping to the same stripe run one at a time.
    suspend fun <T> resolve(
        authority: SqlAttachmentSourceAuthority,
        block: suspend () -> T,
    ): T {
        // floorMod keeps negative hash codes in range, e.g. hash -3 with 64 stripes picks stripe
        // 61.
        val stripe = stripes[Math.floorMod(authority.hashCode(), stripes.size)]
        // Mutex is not reentrant: nested resolve on the same stripe suspends forever.
        stripe.withLock {
            return block()
        }
    }
}
