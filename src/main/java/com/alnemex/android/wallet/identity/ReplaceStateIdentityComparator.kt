/*
 * Orders history entries by identity address; passing anything other than a HistoryEntry,
 * including null, throws.
 */
package com.alnemex.android.wallet.identity

import kotlin.comparisons.compareValues

class ReplaceStateIdentityComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as RoomWalletIdentityStorage.HistoryEntry).identityAddress,
        (b as RoomWalletIdentityStorage.HistoryEntry).identityAddress,
    )
}
