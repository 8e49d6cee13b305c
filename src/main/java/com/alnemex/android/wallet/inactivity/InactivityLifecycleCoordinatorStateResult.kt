/*
 * The four outcomes of reading coordinator state: a found stored state, or not found, disabled or
 * rejected.
 */
package com.alnemex.android.wallet.inactivity

sealed interface InactivityLifecycleCoordinatorStateResult {
    data class State(val state: InactivityStoredState) : InactivityLifecycleCoordinatorStateResult
    object NotFound : InactivityLifecycleCoordinatorStateResult
    object Disabled : InactivityLifecycleCoordinatorStateResult
    object Rejected : InactivityLifecycleCoordinatorStateResult
}
