/*
 * Summarizes one pass of post-first-frame maintenance as per-step counts of rows or assets handled
 * plus pending flags, and derives three answers from them. processedOrAppliedRows totals the work
 * done, shouldContinue says whether another pass may still find work, and hasImmediateFollowUp
 * narrows that to work that should run right away.
 */
package com.alnemex.android.db

public data class SqlPresentationPostFirstFrameMaintenanceReport(
    val legacyOverviewRows: Int,
    val legacyOverviewPending: Boolean,
    val projectedRows: Int,
    val projectionPending: Boolean,
    val fullContentRows: Int,
    val legacySnapshotAssets: Int,
    val legacySnapshotPending: Boolean,
    val visualRecovery: TimelineVisualPostimageRecoveryReport,
    val materializedFileRows: Int,
    val materializedFileAssets: Int,
    val materializedFilePending: Boolean,
    val avatarRows: Int,
    val profileRows: Int,
    val profilePending: Boolean,
) {
    /**
     * Counts inspected visual-recovery rows rather than applied ones, and leaves out
     * materializedFileAssets; e.g. 3 projected rows plus 2 avatar rows gives 5.
     */
    val processedOrAppliedRows: Int
        get() =
            legacyOverviewRows +
                projectedRows +
                fullContentRows +
                legacySnapshotAssets +
                visualRecovery.inspectedRows +
                materializedFileRows +
                avatarRows +
                profileRows

    /**
     * Any nonzero step count triggers another pass, except legacyOverviewRows, which only counts
     * through legacyOverviewPending. A report with all zeros, no pending flags, exhausted history
     * and no deferred retries is the only case that yields false.
     */
    val shouldContinue: Boolean
        get() =
            legacyOverviewPending ||
                projectionPending ||
                projectedRows > 0 ||
                fullContentRows > 0 ||
                legacySnapshotAssets > 0 ||
                legacySnapshotPending ||
                !visualRecovery.historyExhausted ||
                visualRecovery.hasDeferredRetries ||
                materializedFileRows > 0 ||
                materializedFilePending ||
                avatarRows > 0 ||
                profileRows > 0 ||
                profilePending

    /**
     * Same as shouldContinue minus legacySnapshotAssets and deferred retries, so a pass that only
     * copied snapshot assets still continues, just not immediately.
     */
    val hasImmediateFollowUp: Boolean
        get() =
            legacyOverviewPending ||
                projectionPending ||
                projectedRows > 0 ||
                fullContentRows > 0 ||
                legacySnapshotPending ||
                !visualRecovery.historyExhausted ||
                materializedFileRows > 0 ||
                materializedFilePending ||
                avatarRows > 0 ||
                profileRows > 0 ||
                profilePending
}
