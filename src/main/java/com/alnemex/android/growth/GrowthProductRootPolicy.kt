/*
 * Growth-empty needs its own flag, and then either first run on or identity no longer Loading.
 */
package com.alnemex.android.growth

object GrowthProductRootPolicy {
    fun effectiveGrowthEmptyEnabled(
        growthEmptyEnabled: Boolean,
        firstRunEnabled: Boolean,
        identityLoad: GrowthIdentityLoadState,
    ): Boolean = growthEmptyEnabled && (firstRunEnabled || identityLoad != GrowthIdentityLoadState.Loading)
}
