/*
 * Reports reading the stored high-water mark: absent, present with its mark, or corrupt.
 */
package com.alnemex.android.growth

sealed interface GrowthRuntimeConfigHighWaterRead {
    data object Missing : GrowthRuntimeConfigHighWaterRead
    data class Valid(
        val mark: GrowthRuntimeConfigHighWaterMark,
    ) : GrowthRuntimeConfigHighWaterRead

    data object Corrupt : GrowthRuntimeConfigHighWaterRead
}
