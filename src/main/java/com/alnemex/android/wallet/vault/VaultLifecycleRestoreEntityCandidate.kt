/*
 * Pairs a vault's current lifecycle state with an optional earlier checkpoint.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleRestoreEntityCandidate(
    val current: VaultLifecycleStateEntity,
    val previous: VaultLifecycleCheckpointEntity?
)
