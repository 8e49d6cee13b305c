/*
 * The outcomes of a coordinator transition: applied or idempotent with the resulting state, a
 * conflict carrying the current state if one exists, or not found, disabled or rejected.
 */
package com.alnemex.android.wallet.inactivity

sealed interface InactivityLifecycleCoordinatorTransitionResult {
    data class Applied(val state: InactivityStoredState) : InactivityLifecycleCoordinatorTransitionResult
    data class Idempotent(val state: InactivityStoredState) : InactivityLifecycleCoordinatorTransitionResult
    data class Conflict(val currentState: InactivityStoredState?) : InactivityLifecycleCoordinatorTransitionResult
    object NotFound : InactivityLifecycleCoordinatorTransitionResult
    object Disabled : InactivityLifecycleCoordinatorTransitionResult
    object Rejected : InactivityLifecycleCoordinatorTransitionResult
}
