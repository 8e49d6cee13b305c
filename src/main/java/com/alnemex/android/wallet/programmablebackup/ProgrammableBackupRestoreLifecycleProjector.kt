/*
 * Maps a material batch to its lifecycle projections, without suspending.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreLifecycleProjector {
    fun project(batch: ProgrammableBackupMaterialBatch): List<ProgrammableBackupLifecycleProjection>
}
