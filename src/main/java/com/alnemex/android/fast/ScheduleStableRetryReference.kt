/*
 * Adapts the runtime to a function type taking an authority, a String key and a suspending Boolean
 * retry, passing each call on unchanged.
 */
package com.alnemex.android.fast


/**
 * Bound reference to [FastLocalFinalizationRuntime.scheduleStableRetry].
 */
internal class ScheduleStableRetryReference(
    private val runtime: FastLocalFinalizationRuntime,
) : (FastLocalFinalizationAuthority, String, suspend () -> Boolean) -> Unit {
    /**
     * invoke does not suspend; the retry lambda is only passed on and is not run here.
     */
    override fun invoke(authority: FastLocalFinalizationAuthority, key: String, retry: suspend () -> Boolean) {
        runtime.scheduleStableRetry(authority, key, retry)
    }
}
