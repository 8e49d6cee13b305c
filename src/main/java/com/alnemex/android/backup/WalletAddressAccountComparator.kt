/*
 * Orders wallet address entities by account alone, in ascending natural order.
 */
package com.alnemex.android.backup

import com.alnemex.android.db.WalletAddressEntity
import java.util.Comparator

private class WalletAddressAccountComparator<T> : Comparator<WalletAddressEntity> {
    override fun compare(a: WalletAddressEntity, b: WalletAddressEntity): Int =
        compareValues(a.account, b.account)
}
