/*
 * Adds a tie-breaker to an existing ordering: the previous comparator decides first, and only when
 * it returns 0 are the items compared by ascending recordedAtMillis.
 */
package com.alnemex.android.wallet

import kotlin.comparisons.compareValues

class ValidatedIdentityThenBy1<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        // A nonzero result from the earlier key is final, so this key only splits ties.
        if (cmp != 0) return cmp

        // For example, with a tie and recordedAtMillis of 100 and 200, the result is negative and
        // a sorts first.
        return compareValues((a as com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity).recordedAtMillis, (b as com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity).recordedAtMillis)

    }

}
