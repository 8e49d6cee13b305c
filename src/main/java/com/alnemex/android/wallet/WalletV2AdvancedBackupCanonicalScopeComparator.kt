/*
 * Sorts backup scopes by their root's walletRootId alone; compareValues places a null id before
 * any value.
 */
package com.alnemex.android.wallet

class WalletV2AdvancedBackupCanonicalScopeComparator : Comparator<WalletV2AdvancedBackupScope> {
    override fun compare(a: WalletV2AdvancedBackupScope, b: WalletV2AdvancedBackupScope): Int {
        return compareValues(a.root.walletRootId, b.root.walletRootId)
    }
}
