/*
 * Takes over the root screen only when an invite was captured and can be acted on.
 */
package com.alnemex.android.growth

object GrowthPendingRootPolicy {
    fun shouldPreemptRoot(capturedPendingInvite: Boolean, actionableSurfaceAvailable: Boolean): Boolean =
        capturedPendingInvite && actionableSurfaceAvailable
}
