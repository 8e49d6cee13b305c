package com.alnemex.android.fast

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [FastLocalFinalizationRuntime.scheduleStableRetry].
 */
internal class ScheduleStableRetryReference(
    runtime: FastLocalFinalizationRuntime,
) : FunctionReferenceImpl(3, runtime, FastLocalFinalizationRuntime::class.java, "scheduleStableRetry", "scheduleStableRetry(Lcom/alnemex/android/fast/FastLocalFinalizationAuthority;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V", 0), (FastLocalFinalizationAuthority, String, suspend () -> Boolean) -> Unit {
    /**
     * Passes all three arguments to the captured runtime unchanged; key is not checked or
     * de-duplicated here, so repeated keys reach the runtime as given.
     */
    override fun invoke(authority: FastLocalFinalizationAuthority, key: String, retry: suspend () -> Boolean) {
        (receiver as FastLocalFinalizationRuntime).scheduleStableRetry(authority, key, retry)
    }
}
