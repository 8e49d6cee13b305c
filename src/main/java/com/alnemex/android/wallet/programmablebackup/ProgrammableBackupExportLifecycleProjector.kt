package com.alnemex.android.wallet.programmablebackup

/** Preflights a material batch and projects its lifecycles. */
fun interface ProgrammableBackupExportLifecycleProjector {
    /**
     * The returned list has the type kept in
     * ProgrammableBackupExportSnapshot.lifecycleProjections.
     */
    fun preflightAndProject(
        batch: ProgrammableBackupMaterialBatch,
    ): List<ProgrammableBackupLifecycleProjection>
}
