/*
 * Counts the reserved private addresses currently held on the receive branch and on the change
 * branch.
 */
package com.alnemex.android.wallet

data class WalletPrivateAddressPoolSummary(
    val receiveReserved: Int,
    val changeReserved: Int
)
