/*
 * Orders delivery entities by update time in milliseconds, earliest first, and entities updated in
 * the same millisecond compare equal.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity

private class DeliveryUpdatedAtComparator : Comparator<WalletIdentityDeliveryEntity> {
    override fun compare(
        a: WalletIdentityDeliveryEntity,
        b: WalletIdentityDeliveryEntity,
    ): Int = compareValues(a.updatedAtMillis, b.updatedAtMillis)
}
