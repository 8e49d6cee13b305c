/*
 * Extends an existing handoff ordering with a tiebreak on fast message id, using its natural
 * order.
 */
package com.alnemex.android.fast

class FastLocalFinalizationCoordinatorFastMessageIdComparator(
    private val previous: Comparator<FastLocalFinalizationHandoff>,
) : Comparator<FastLocalFinalizationHandoff> {
    /**
     * A nonzero result from previous always wins; only a tie of 0 falls through to fastMessageId.
     */
    override fun compare(left: FastLocalFinalizationHandoff, right: FastLocalFinalizationHandoff): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.fastMessageId, right.fastMessageId)
}
