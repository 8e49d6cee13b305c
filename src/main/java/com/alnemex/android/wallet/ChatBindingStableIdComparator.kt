/*
 * Orders chat binding entities by stable contact id alone, so two bindings with equal ids compare
 * as equal.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityChatBindingEntity

private class ChatBindingStableIdComparator : Comparator<WalletIdentityChatBindingEntity> {
    override fun compare(
        a: WalletIdentityChatBindingEntity,
        b: WalletIdentityChatBindingEntity,
    ): Int = compareValues(a.stableContactId, b.stableContactId)
}
