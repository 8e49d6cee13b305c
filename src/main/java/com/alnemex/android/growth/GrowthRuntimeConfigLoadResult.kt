/*
 * Describes the outcome of loading runtime growth config: a revision becomes active from a given
 * source, the previous revision is kept, or an all-off result is returned, each non-active case
 * carrying a Reason.
 */
package com.alnemex.android.growth

sealed interface GrowthRuntimeConfigLoadResult {
    data class Active(
        val revision: Long,
        val source: Source,
        val cacheWrite: Boolean,
    ) : GrowthRuntimeConfigLoadResult

    /**
     * Reports the revision still in force after a candidate config was not adopted, with the
     * reason and the cacheWrite flag.
     */
    data class KeptLastKnownGood(
        val activeRevision: Long,
        val reason: Reason,
        val cacheWrite: Boolean,
    ) : GrowthRuntimeConfigLoadResult

    data class AllOff(val reason: Reason) : GrowthRuntimeConfigLoadResult

    enum class Source {
        Cache,
        Memory,
        Network,
        NotModified,
    }

    enum class Reason {
        BuildLocked,
        CacheMissingOrInvalid,
        BuildBelowMinimum,
        NetworkFailureWithoutCache,
        NotModifiedWithoutCache,
        InvalidNetworkConfig,
        RevisionRollback,
        RevisionConflict,
        CachePersistenceFailed,
        HighWaterCorrupt,
        HighWaterPersistenceFailed,
    }
}
