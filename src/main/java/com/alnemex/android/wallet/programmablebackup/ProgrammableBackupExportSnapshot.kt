/*
 * Export result: finalized bundle bytes, the rebuilt material, and the projections decoded from
 * the bundle.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupExportSnapshot(
    val canonicalBundle: ByteArray,
    val material: ProgrammableBackupMaterialBatch,
    val lifecycleProjections: List<ProgrammableBackupLifecycleProjection>,
)
