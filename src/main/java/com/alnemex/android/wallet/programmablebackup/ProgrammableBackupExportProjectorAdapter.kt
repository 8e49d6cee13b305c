/*
 * Passes each export preflight-and-project call unchanged to the native lifecycle projector,
 * exposing it through the export projector interface.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupExportProjectorAdapter(
    private val projector: NativeProgrammableBackupLifecycleProjector,
) : ProgrammableBackupExportLifecycleProjector {
    override fun preflightAndProject(
        batch: ProgrammableBackupMaterialBatch,
    ): List<ProgrammableBackupLifecycleProjection> =
        projector.preflightAndProject(batch)
}
