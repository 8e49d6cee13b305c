/*
 * Exposes the native lifecycle projector through the restore projector interface, handing each
 * material batch to its preflightAndProject and returning that list as is.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupRestoreCoordinator11(
    private val projector: NativeProgrammableBackupLifecycleProjector,
) : ProgrammableBackupRestoreLifecycleProjector {
    override fun project(batch: ProgrammableBackupMaterialBatch): List<ProgrammableBackupLifecycleProjection> =
        projector.preflightAndProject(batch)
}
