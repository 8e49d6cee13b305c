/*
 * Wraps another comparator of stored lifecycle states and breaks its ties by vault id, so states
 * with equal primary keys still get a fixed order.
 */
package com.alnemex.android.wallet.vault

import kotlin.comparisons.compareValues

private class DueStatesThenByVaultIdComparator(
    private val comparator: Comparator<VaultLifecycleStoredState>,
) : Comparator<VaultLifecycleStoredState> {
    override fun compare(
        left: VaultLifecycleStoredState,
        right: VaultLifecycleStoredState,
    ): Int {
        val primary = comparator.compare(left, right)
        // The vault id comparison runs only when the wrapped comparator returns zero.
        return if (primary != 0) primary else compareValues(left.state.vaultId, right.state.vaultId)
    }
}
