/*
 * Pure predicates gate camera callbacks: publishing needs the client enabled, the lifecycle
 * resumed, no disposal and an unchanged captured revision.
 */
package com.alnemex.android.ui.auth

internal object AuthQrCameraCallbackAuthority {
    /**
     * Analysis also stops once a result has been latched, so frames after a hit are skipped.
     */
    fun canAnalyze(
        clientEnabled: Boolean,
        lifecycleResumed: Boolean,
        hasResult: Boolean,
        disposed: Boolean,
        expectedRevision: Long,
        currentRevision: Long,
    ): Boolean = canPublish(
        clientEnabled = clientEnabled,
        lifecycleResumed = lifecycleResumed,
        disposed = disposed,
        expectedRevision = expectedRevision,
        currentRevision = currentRevision,
    ) && !hasResult

    fun canPublish(
        clientEnabled: Boolean,
        lifecycleResumed: Boolean,
        disposed: Boolean,
        expectedRevision: Long,
        currentRevision: Long,
    ): Boolean = clientEnabled &&
        lifecycleResumed &&
        !disposed &&
        expectedRevision == currentRevision
}
