/*
 * Pairs one stored wallet with the prepared revision that belongs to it in a restore.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet

data class PreparedWalletRestoreEntry(
    val wallet: StoredWallet,
    val preparedRevision: PreparedWalletRevision,
)
