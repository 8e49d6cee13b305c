/*
 * Identifies one address within one wallet root, compared by value equality.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceCachedAddressKey(
    val walletRootId: String,
    val address: String,
)
