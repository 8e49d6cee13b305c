/*
 * Puts the larger totalInputSompi first because o2 is compared against o1: groups totalling 500
 * and 200 sort as 500, then 200.
 */
package com.alnemex.android.wallet.send

private class WalletPrivateSendPlannerPlanPaymentDescendingComparator<T> : Comparator<WalletPrivateSendPlanner.ClusterSourceGroup> {
    override fun compare(
        o1: WalletPrivateSendPlanner.ClusterSourceGroup,
        o2: WalletPrivateSendPlanner.ClusterSourceGroup,
    ): Int = compareValues(o2.totalInputSompi, o1.totalInputSompi)
}
