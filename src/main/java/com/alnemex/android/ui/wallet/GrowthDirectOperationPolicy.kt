package com.alnemex.android.ui.wallet

/** A deferred operation applies only if its generation still matches, its state is current and its gate is on. */
internal object GrowthDirectOperationPolicy {
    /**
     * All three must hold; a generation mismatch, a stale state or a disabled gate each rejects
     * the operation.
     */
    fun canApply(
        expectedGeneration: Long,
        currentGeneration: Long,
        expectedStateIsCurrent: Boolean,
        requiredGateEnabled: Boolean,
    ): Boolean =
        expectedGeneration == currentGeneration &&
            expectedStateIsCurrent &&
            requiredGateEnabled
}
