/*
 * Holds an address together with a revision number and a snapshot hash.
 */
package com.alnemex.android.wallet.send

data class WalletPrivateSendSnapshotBinding(
    val address: String,
    val revision: Long,
    val snapshotHash: String,
)
