/*
 * Orders programmable-backup restore candidates by the vault id of their current state, ascending;
 * candidates whose current states share a vault id compare as equal.
 */
package com.alnemex.android.wallet.inactivity

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate

internal class ReplaceProgrammableBackupPostimageVaultIdComparator :
    Comparator<ProgrammableBackupInactivityVaultRestoreCandidate> {
    override fun compare(
        left: ProgrammableBackupInactivityVaultRestoreCandidate,
        right: ProgrammableBackupInactivityVaultRestoreCandidate,
    ): Int = compareValues(left.current.state.vaultId, right.current.state.vaultId)
}
