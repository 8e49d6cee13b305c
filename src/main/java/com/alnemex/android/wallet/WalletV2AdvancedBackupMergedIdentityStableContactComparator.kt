/*
 * Orders backup owners by the wrapped comparator first, falling back to stableContactId only on a
 * tie. If the wrapped comparator returns 0 and the ids are "b" and "a", the result is positive;
 * nulls sort first under compareValues.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnerEntity

class WalletV2AdvancedBackupMergedIdentityStableContactComparator(
    private val thenByComparator: Comparator<WalletIdentityBackupOwnerEntity>,
) : Comparator<WalletIdentityBackupOwnerEntity> {
    override fun compare(a: WalletIdentityBackupOwnerEntity, b: WalletIdentityBackupOwnerEntity): Int {
        val first = thenByComparator.compare(a, b)
        if (first != 0) return first
        return compareValues(a.stableContactId, b.stableContactId)
    }
}
