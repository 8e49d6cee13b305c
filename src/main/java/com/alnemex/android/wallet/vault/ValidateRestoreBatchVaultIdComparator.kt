/*
 * Orders restore entity candidates ascending by the vault id in their current state's embedded
 * columns. Equal ids compare as zero.
 */
package com.alnemex.android.wallet.vault

import kotlin.comparisons.compareValues

private class ValidateRestoreBatchVaultIdComparator : Comparator<VaultLifecycleRestoreEntityCandidate> {
    override fun compare(
        left: VaultLifecycleRestoreEntityCandidate,
        right: VaultLifecycleRestoreEntityCandidate,
    ): Int = compareValues(left.current.columns.vaultId, right.current.columns.vaultId)
}
