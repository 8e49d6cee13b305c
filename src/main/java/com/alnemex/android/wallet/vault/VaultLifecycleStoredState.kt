/*
 * Pairs a lifecycle state with its hash; validate checks each one separately, not whether they
 * match.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleStoredState(
    val state: VaultLifecycleState,
    val stateHash: String
) {
    fun validate() {
        state.validate()
        requireVaultHash(stateHash)
    }
}
