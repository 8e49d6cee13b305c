package com.alnemex.android.fast

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [FastLocalFinalizationRuntime.recordRemoteDurableCapabilityAdvertisement].
 */
internal class RecordRemoteDurableCapabilityReference(
    runtime: FastLocalFinalizationRuntime,
) : FunctionReferenceImpl(3, runtime, FastLocalFinalizationRuntime::class.java, "recordRemoteDurableCapabilityAdvertisement", "recordRemoteDurableCapabilityAdvertisement(Lcom/alnemex/android/fast/FastLocalFinalizationHandoff;IJ)V", 0), (FastLocalFinalizationHandoff, Int, Long) -> Unit {
    /**
     * Passes arguments to the captured runtime unchanged; completeRemoteDurable only calls this
     * when targetCount is above zero and an advertisement instance id is present.
     */
    override fun invoke(handoff: FastLocalFinalizationHandoff, targetCount: Int, nowMillis: Long) {
        (receiver as FastLocalFinalizationRuntime).recordRemoteDurableCapabilityAdvertisement(handoff, targetCount, nowMillis)
    }
}
