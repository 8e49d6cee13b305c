/*
 * Chained comparator: it asks the earlier comparator first and, only on a tie, orders records by
 * createdAtEpochMs with the newest first.
 */
package com.alnemex.android.growth

import java.util.Comparator

private class DirectInviteProductOrchestratorRestoreActiveSenderCreatedAtDescending<T>(
    private val thenByDescending: Comparator<Any>
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val previousChange = thenByDescending.compare(a, b)
        if (previousChange != 0) return previousChange
        // Comparing b to a reverses the order; inputs that are not records throw
        // ClassCastException.
        return compareValues((b as DirectInviteRecoveryV3Record).createdAtEpochMs,
            (a as DirectInviteRecoveryV3Record).createdAtEpochMs)
    }
}
