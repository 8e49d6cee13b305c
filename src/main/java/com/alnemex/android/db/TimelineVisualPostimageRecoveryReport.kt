/*
 * Carries per-pass recovery counters, whether history is exhausted, and the next deferred retry
 * time, if any.
 */
package com.alnemex.android.db

/** Outcome counters of a visual postimage recovery pass. */
data class TimelineVisualPostimageRecoveryReport(
    val inspectedRows: Int,
    val inlineFullContentBindings: Int,
    val relayCacheBindings: Int,
    val cacheMisses: Int,
    val invalidCacheRejects: Int,
    val staleRevisionRejects: Int,
    val historyQueryRows: Int,
    val historyExhausted: Boolean,
    val hasDeferredRetries: Boolean,
    val nextRetryAtMillis: Long?,
) {
    /**
     * Sums only the two binding sources; misses and rejects are left out.
     */
    val appliedRows: Int
        get() = inlineFullContentBindings + relayCacheBindings
}
