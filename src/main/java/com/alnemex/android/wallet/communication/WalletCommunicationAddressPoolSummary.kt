/*
 * Reserved counts for each branch, plus the active identity address or null.
 */
package com.alnemex.android.wallet.communication

data class WalletCommunicationAddressPoolSummary internal constructor(
    val identityReserved: Int,
    val changeReserved: Int,
    val activeIdentityAddress: String?,
)
