/*
 * Orders identity contact entities by stable contact id only, and equal ids compare as zero.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityContactEntity

private class ContactStableIdComparator : Comparator<WalletIdentityContactEntity> {
    override fun compare(
        a: WalletIdentityContactEntity,
        b: WalletIdentityContactEntity,
    ): Int = compareValues(a.stableContactId, b.stableContactId)
}
