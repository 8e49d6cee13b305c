/*
 * Orders identity history entities by stable contact id, so sorting with it places entries with
 * the same contact next to each other.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity

private class HistoryStableContactComparator : Comparator<WalletIdentityHistoryEntity> {
    override fun compare(
        a: WalletIdentityHistoryEntity,
        b: WalletIdentityHistoryEntity,
    ): Int = compareValues(a.stableContactId, b.stableContactId)
}
