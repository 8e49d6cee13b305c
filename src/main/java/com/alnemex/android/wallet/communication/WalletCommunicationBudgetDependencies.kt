/*
 * Holds the two loaders that the budget evaluator calls: one for the active identity address and
 * one for that address's balance snapshot.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.balance.WalletBalanceAddressSnapshot

data class WalletCommunicationBudgetDependencies(
    val loadActiveIdentity: () -> WalletAddressEntity?,
    val loadIdentitySnapshot: (String) -> WalletBalanceAddressSnapshot?
)
