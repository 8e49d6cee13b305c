/*
 * A chained comparator: the wrapped comparator decides first, and the chain settles its ties in
 * ascending order.
 */
package com.alnemex.android.backup

import com.alnemex.android.db.WalletAddressEntity
import java.util.Comparator

private class WalletAddressChainComparator<T>(
    private val previous: Comparator<WalletAddressEntity>,
) : Comparator<WalletAddressEntity> {
    override fun compare(a: WalletAddressEntity, b: WalletAddressEntity): Int {
        val previousComparison = previous.compare(a, b)
        // A nonzero result from the wrapped comparator wins, so the chain matters only when that
        // result is 0.
        return if (previousComparison != 0) previousComparison else compareValues(a.chain, b.chain)
    }
}
