package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCapabilityV1

/**
 * Rejects a non-positive clock and any capability whose expiry is at or before now.
 */
object DirectInviteInspectTimePolicy {
    // Allows a creation time up to five minutes ahead of the local clock.
    fun isAcceptable(
        capability: DirectInviteCapabilityV1,
        nowMillis: Long,
    ): Boolean =
        nowMillis > 0L &&
            capability.expiresAtMillis > nowMillis &&
            (capability.createdAtMillis <= nowMillis || capability.createdAtMillis - nowMillis <= 5 * 60_000L)
}
