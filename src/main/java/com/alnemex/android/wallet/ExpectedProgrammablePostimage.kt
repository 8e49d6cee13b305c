/*
 * Bundles the programmable-backup state expected after an operation. It holds an optional material
 * batch, the scheduled-payment scheduler states, and the vault-lifecycle and inactivity restore
 * candidates.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialBatch
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupVaultLifecycleRestoreCandidate
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState

internal data class ExpectedProgrammablePostimage(
    val material: ProgrammableBackupMaterialBatch?,
    val scheduled: List<ScheduledPaymentSchedulerState>,
    val vaults: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    val inactivity: List<ProgrammableBackupInactivityVaultRestoreCandidate>
)
