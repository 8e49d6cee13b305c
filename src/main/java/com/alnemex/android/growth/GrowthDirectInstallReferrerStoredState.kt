/*
 * Models three outcomes for a stored install referrer: Absent, Unavailable, or Present wrapping a
 * state value.
 */
package com.alnemex.android.growth

internal sealed interface GrowthDirectInstallReferrerStoredState {
    data object Absent : GrowthDirectInstallReferrerStoredState

    data object Unavailable : GrowthDirectInstallReferrerStoredState

    class Present(
        val value: GrowthDirectInstallReferrerState,
    ) : GrowthDirectInstallReferrerStoredState
}
