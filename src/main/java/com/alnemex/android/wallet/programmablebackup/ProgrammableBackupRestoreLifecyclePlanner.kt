/*
 * A suspending single-method interface that turns lifecycle projections into a restore plan.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreLifecyclePlanner {
    suspend fun preflight(
        projections: List<ProgrammableBackupLifecycleProjection>,
    ): ProgrammableBackupLifecycleRestorePlan
}
