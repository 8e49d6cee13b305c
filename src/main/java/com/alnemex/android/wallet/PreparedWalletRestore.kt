/*
 * Holds the list of wallet entries, each paired with a prepared revision, for a restore.
 */
package com.alnemex.android.wallet

data class PreparedWalletRestore(
    val entries: List<PreparedWalletRestoreEntry>,
)
