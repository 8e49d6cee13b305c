/*
 * Chained comparator: it asks the earlier comparator first and, only on a tie, orders records by
 * recordId in descending order.
 */
package com.alnemex.android.growth

import java.util.Comparator

private class DirectInviteProductOrchestratorRestoreActiveSenderRecordIdDescending<T>(
    private val thenByDescending: Comparator<Any>
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val previousChange = thenByDescending.compare(a, b)
        if (previousChange != 0) return previousChange
        // Comparing b to a puts "b" ahead of "a"; inputs that are not records fail the cast.
        return compareValues((b as DirectInviteRecoveryV3Record).recordId,
            (a as DirectInviteRecoveryV3Record).recordId)
    }
}
