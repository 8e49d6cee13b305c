package com.alnemex.android.growth

/**
 * A lambda returning a snapshot suffices; runtime availability then stays Untracked.
 */
internal fun interface GrowthGateSnapshotProvider {
    /**
     * Returns the current gate snapshot.
     */
    fun currentSnapshot(): GrowthGateSnapshot

    /**
     * Runtime availability; defaults to [GrowthRuntimeAvailability.Untracked].
     */
    fun currentRuntimeAvailability(): GrowthRuntimeAvailability =
        GrowthRuntimeAvailability.Untracked
}
