/*
 * Pairs a lifecycle column set with a separate state hash string.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleStateEntity(
    val columns: VaultLifecycleStateColumns,
    val stateHash: String,
)
