/*
 * Wraps another comparator and breaks its ties by receipt state, placing Read rows before Received
 * rows.
 */
package com.alnemex.android.push

private class LoadDueStateDescendingComparator(
    private val comparator: Comparator<PendingDirectReceiptRetry>,
) : Comparator<PendingDirectReceiptRetry> {
    override fun compare(first: PendingDirectReceiptRetry, second: PendingDirectReceiptRetry): Int {
        val ascending = comparator.compare(first, second)
        if (ascending != 0) return ascending
        // The arguments are swapped, so priority 2 sorts first.
        return compareValues(directReceiptStatePriority(second.state), directReceiptStatePriority(first.state))
    }
}
