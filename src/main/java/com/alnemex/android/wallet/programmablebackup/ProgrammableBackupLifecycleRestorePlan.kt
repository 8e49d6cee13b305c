/*
 * Groups the projections and per-instance restore decisions for one wallet root.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupLifecycleRestorePlan(
    val walletRootId: String,
    val projections: List<ProgrammableBackupLifecycleProjection>,
    val decisions: List<ProgrammableBackupLifecycleRestoreDecision>,
)
