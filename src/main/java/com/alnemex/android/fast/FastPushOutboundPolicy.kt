package com.alnemex.android.fast

import com.alnemex.android.push.AlneMexPushAvailability
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime

/**
 * Decides whether this install may originate outbound Fast payloads.
 */
object FastPushOutboundPolicy {
    val allowed: Boolean
        get() = resolve(
            featureEnabled = FastPushFeatureFlags.enabled,
            availability = AlneMexPushAvailabilityRuntime.current,
        )

    /**
     * This takes its inputs as parameters, so the decision can be evaluated without the runtime
     * singletons.
     */
    internal fun resolve(
        featureEnabled: Boolean,
        availability: AlneMexPushAvailability,
    ): Boolean {
        // Outbound is blocked only when push is confirmed disabled.
        return featureEnabled && availability != AlneMexPushAvailability.ConfirmedDisabled
    }

    /**
     * Throws [IllegalStateException] when outbound Fast payloads are not allowed.
     */
    fun requireAllowed() {
        // allowed is recomputed on every call, so a later change in availability takes effect at
        // once.
        check(allowed) { "Fast Push is unavailable" }
    }
}
