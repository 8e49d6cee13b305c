/*
 * Orders advanced backup scopes by the walletRootId of each scope's root, ascending in that
 * field's natural order.
 */
package com.alnemex.android.backup

import com.alnemex.android.wallet.WalletV2AdvancedBackupScope
import java.util.Comparator

private class AdvancedScopeRootIdComparator<T> : Comparator<WalletV2AdvancedBackupScope> {
    override fun compare(
        a: WalletV2AdvancedBackupScope,
        b: WalletV2AdvancedBackupScope,
    ): Int = compareValues(a.root.walletRootId, b.root.walletRootId)
}
