/*
 * Adds a tie-breaker to an existing ordering: the previous comparator decides first, and only when
 * it returns 0 are the WalletIdentityDeliveryEntity items ordered by ascending deliveryPacketId.
 */
package com.alnemex.android.wallet

import kotlin.comparisons.compareValues

class ValidatedIdentityThenBy3<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        return compareValues((a as com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity).deliveryPacketId, (b as com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity).deliveryPacketId)

    }

}
