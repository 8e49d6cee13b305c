/*
 * Lists five outcomes of an attempt to advance the stored high-water mark, as stateless objects
 * callers can match on exhaustively.
 */
package com.alnemex.android.growth

sealed interface GrowthRuntimeConfigHighWaterAdvance {
    data object Accepted : GrowthRuntimeConfigHighWaterAdvance
    data object Rollback : GrowthRuntimeConfigHighWaterAdvance
    data object Conflict : GrowthRuntimeConfigHighWaterAdvance
    data object Corrupt : GrowthRuntimeConfigHighWaterAdvance
    data object PersistenceFailed : GrowthRuntimeConfigHighWaterAdvance
}
