/*
 * Orders pending receipt rows oldest first by creation time; equal times compare as equal.
 */
package com.alnemex.android.push

private class BoundedEntriesCreatedAtComparator : Comparator<PendingDirectReceiptRetry> {
    override fun compare(first: PendingDirectReceiptRetry, second: PendingDirectReceiptRetry): Int {
        return compareValues(first.createdAtMillis, second.createdAtMillis)
    }
}
