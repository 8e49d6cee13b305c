/*
 * Result of a coordinator transition: Applied and Idempotent carry a state, Conflict carries the
 * current state or null, and NotFound, Disabled and Rejected carry nothing.
 */
package com.alnemex.android.wallet.vault

sealed interface VaultLifecycleCoordinatorTransitionResult {
    data class Applied(val state: VaultLifecycleStoredState) : VaultLifecycleCoordinatorTransitionResult
    data class Idempotent(val state: VaultLifecycleStoredState) : VaultLifecycleCoordinatorTransitionResult
    data class Conflict(val currentState: VaultLifecycleStoredState?) : VaultLifecycleCoordinatorTransitionResult
    object NotFound : VaultLifecycleCoordinatorTransitionResult
    object Disabled : VaultLifecycleCoordinatorTransitionResult
    object Rejected : VaultLifecycleCoordinatorTransitionResult
}
