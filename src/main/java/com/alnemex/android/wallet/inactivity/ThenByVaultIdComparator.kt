/*
 * Wraps another state comparator and breaks its ties by vault id, so states the first rule ranks
 * as equal still get a fixed order.
 */
package com.alnemex.android.wallet.inactivity

import kotlin.comparisons.compareValues

private class ThenByVaultIdComparator(
    private val thenBy: Comparator<InactivityStoredState>,
) : Comparator<InactivityStoredState> {
    override fun compare(
        left: InactivityStoredState,
        right: InactivityStoredState,
    ): Int = thenBy.compare(left, right).takeIf { it != 0 }
        ?: compareValues(left.state.vaultId, right.state.vaultId)
}
