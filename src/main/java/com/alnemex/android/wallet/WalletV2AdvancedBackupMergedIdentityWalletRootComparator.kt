/*
 * Orders backup owners by walletRootId only; owners sharing a root compare as equal, and a null id
 * sorts first.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnerEntity

class WalletV2AdvancedBackupMergedIdentityWalletRootComparator : Comparator<WalletIdentityBackupOwnerEntity> {
    override fun compare(a: WalletIdentityBackupOwnerEntity, b: WalletIdentityBackupOwnerEntity): Int =
        compareValues(a.walletRootId, b.walletRootId)
}
