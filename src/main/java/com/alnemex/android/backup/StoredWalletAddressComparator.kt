/*
 * Orders stored wallets by address, ignoring surrounding whitespace and letter case, so " 0xAB"
 * and "0xab" compare equal.
 */
package com.alnemex.android.backup

import com.alnemex.android.data.StoredWallet
import java.util.Comparator
import java.util.Locale

private class StoredWalletAddressComparator<T> : Comparator<StoredWallet> {
    override fun compare(a: StoredWallet, b: StoredWallet): Int =
        compareValues(
            a.address.trim().lowercase(Locale.US),
            b.address.trim().lowercase(Locale.US),
        )
}
