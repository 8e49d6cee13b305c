/*
 * Orders stored vault lifecycle states by next check time, earliest first, using the natural
 * ordering of nextCheckAtMillis.
 */
package com.alnemex.android.wallet.vault

import kotlin.comparisons.compareValues

private class DueStatesNextCheckComparator : Comparator<VaultLifecycleStoredState> {
    override fun compare(
        left: VaultLifecycleStoredState,
        right: VaultLifecycleStoredState,
    ): Int = compareValues(left.state.nextCheckAtMillis, right.state.nextCheckAtMillis)
}
