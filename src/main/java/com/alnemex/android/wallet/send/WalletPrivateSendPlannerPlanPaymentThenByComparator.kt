/*
 * Wraps another comparator and breaks its ties by ascending clusterId, so groups that the wrapped
 * comparator ranks equal still get a fixed order.
 */
package com.alnemex.android.wallet.send

private class WalletPrivateSendPlannerPlanPaymentThenByComparator<T>(
    private val comparator: Comparator<in WalletPrivateSendPlanner.ClusterSourceGroup>,
) : Comparator<WalletPrivateSendPlanner.ClusterSourceGroup> {
    override fun compare(
        o1: WalletPrivateSendPlanner.ClusterSourceGroup,
        o2: WalletPrivateSendPlanner.ClusterSourceGroup,
    ): Int {
        val result = comparator.compare(o1, o2)
        // Example: under the descending comparator, two groups of 300 with ids "b" and "a" tie, so
        // they end up ordered "a", then "b".
        return if (result != 0) result else compareValues(o1.clusterId, o2.clusterId)
    }
}
