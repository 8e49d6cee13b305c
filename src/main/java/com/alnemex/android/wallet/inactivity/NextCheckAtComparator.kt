/*
 * Orders stored vault states by their next check time, earliest first, using compareValues, which
 * places null before any value.
 */
package com.alnemex.android.wallet.inactivity

import kotlin.comparisons.compareValues

private class NextCheckAtComparator : Comparator<InactivityStoredState> {
    override fun compare(
        left: InactivityStoredState,
        right: InactivityStoredState,
    ): Int = compareValues(
        left.state.nextCheckAtMillis,
        right.state.nextCheckAtMillis,
    )
}
