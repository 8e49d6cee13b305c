/*
 * Orders pending retries by createdAtMillis in ascending order, so the earliest comes first.
 */
package com.alnemex.android.fast

internal class CreatedAtComparator<T> : Comparator<PendingFastReceiptRetry> {
    override fun compare(o1: PendingFastReceiptRetry, o2: PendingFastReceiptRetry): Int =
        compareValues(o1.createdAtMillis, o2.createdAtMillis)
}
