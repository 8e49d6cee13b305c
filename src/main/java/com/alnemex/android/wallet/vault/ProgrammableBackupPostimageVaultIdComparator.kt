/*
 * Orders programmable backup restore candidates ascending by the vault id of their current state.
 * Candidates sharing a vault id compare as zero, so the sorting call decides their relative order.
 */
package com.alnemex.android.wallet.vault

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupVaultLifecycleRestoreCandidate
import kotlin.comparisons.compareValues

private class ProgrammableBackupPostimageVaultIdComparator : Comparator<ProgrammableBackupVaultLifecycleRestoreCandidate> {
    override fun compare(
        left: ProgrammableBackupVaultLifecycleRestoreCandidate,
        right: ProgrammableBackupVaultLifecycleRestoreCandidate,
    ): Int = compareValues(left.current.vaultId, right.current.vaultId)
}
