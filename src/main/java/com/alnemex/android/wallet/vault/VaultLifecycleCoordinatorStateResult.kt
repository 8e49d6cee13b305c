/*
 * Result of a coordinator state lookup: the stored state, or one of three outcomes with no
 * payload.
 */
package com.alnemex.android.wallet.vault

sealed interface VaultLifecycleCoordinatorStateResult {
    data class State(val state: VaultLifecycleStoredState) : VaultLifecycleCoordinatorStateResult
    object NotFound : VaultLifecycleCoordinatorStateResult
    object Disabled : VaultLifecycleCoordinatorStateResult
    object Rejected : VaultLifecycleCoordinatorStateResult
}
