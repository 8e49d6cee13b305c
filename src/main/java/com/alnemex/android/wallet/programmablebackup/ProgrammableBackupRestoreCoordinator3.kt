/*
 * Bridges the lifecycle restore planner to the restore planner interface, suspending while the
 * planner's preflight turns the projection list into a restore plan.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupRestoreCoordinator3(
    private val planner: ProgrammableBackupLifecycleRestorePlanner,
) : ProgrammableBackupRestoreLifecyclePlanner {
    override suspend fun preflight(
        projections: List<ProgrammableBackupLifecycleProjection>,
    ): ProgrammableBackupLifecycleRestorePlan = planner.preflight(projections)
}
