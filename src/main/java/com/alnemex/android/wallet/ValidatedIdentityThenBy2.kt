/*
 * Adds a tie-breaker to an existing ordering: the previous comparator decides first, and only when
 * it returns 0 are the WalletIdentityHistoryEntity items ordered by ascending identityAddress.
 */
package com.alnemex.android.wallet

import kotlin.comparisons.compareValues

class ValidatedIdentityThenBy2<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        return compareValues((a as com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity).identityAddress, (b as com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity).identityAddress)

    }

}
