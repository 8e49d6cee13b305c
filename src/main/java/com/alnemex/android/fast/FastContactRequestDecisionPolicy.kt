package com.alnemex.android.fast

import java.util.Locale

/**
 * Separates FAST broker delivery success from App-Level Contact Request state.
 *
 * A request id is FAST-origin when it starts with "fast_"; the broker counts as
 * having taken the decision when it accepted or deduplicated it.
 */
internal object FastContactRequestDecisionPolicy {
    /**
     * Null or non-prefixed ids are not FAST-origin; surrounding whitespace and case are ignored.
     */
    fun isFastOrigin(requestTxId: String?): Boolean =
        requestTxId
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.startsWith("fast_") == true

    /**
     * A deduplicated decision counts as accepted.
     */
    fun isBrokerAccepted(
        accepted: Boolean,
        deduped: Boolean
    ): Boolean = accepted || deduped
}
