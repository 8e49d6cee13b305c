/*
 * Adapts the runtime to a function type taking a handoff, a target count and a time, so code that
 * holds only that function type can record advertisements.
 */
package com.alnemex.android.fast


/**
 * Bound reference to [FastLocalFinalizationRuntime.recordRemoteDurableCapabilityAdvertisement].
 */
internal class RecordRemoteDurableCapabilityReference(
    private val runtime: FastLocalFinalizationRuntime,
) : (FastLocalFinalizationHandoff, Int, Long) -> Unit {
    override fun invoke(handoff: FastLocalFinalizationHandoff, targetCount: Int, nowMillis: Long) {
        runtime.recordRemoteDurableCapabilityAdvertisement(handoff, targetCount, nowMillis)
    }
}
