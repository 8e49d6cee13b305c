/*
 * One listed address with the account, chain and index numbers that the overview sorts by.
 */
package com.alnemex.android.wallet

data class WalletReadOnlyAddress(
    val address: String,
    val account: Int,
    val chain: Int,
    val index: Int,
)
