/*
 * Orders snapshot bindings by address alone, in natural string order, so bindings with the same
 * address compare as equal.
 */
package com.alnemex.android.wallet.send

private class WalletPrivateSendPlannerFingerprintDataComparator<T> : Comparator<WalletPrivateSendSnapshotBinding> {
    override fun compare(
        o1: WalletPrivateSendSnapshotBinding,
        o2: WalletPrivateSendSnapshotBinding,
    ): Int = compareValues(o1.address, o2.address)
}
