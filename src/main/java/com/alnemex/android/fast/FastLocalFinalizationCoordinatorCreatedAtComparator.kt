/*
 * Extends an existing handoff ordering with a tiebreak on creation time, oldest first.
 */
package com.alnemex.android.fast

class FastLocalFinalizationCoordinatorCreatedAtComparator(
    private val previous: Comparator<FastLocalFinalizationHandoff>,
) : Comparator<FastLocalFinalizationHandoff> {
    /**
     * A nonzero result from previous always wins; only a tie of 0 falls through to
     * createdAtMillis.
     */
    override fun compare(left: FastLocalFinalizationHandoff, right: FastLocalFinalizationHandoff): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.createdAtMillis, right.createdAtMillis)
}
