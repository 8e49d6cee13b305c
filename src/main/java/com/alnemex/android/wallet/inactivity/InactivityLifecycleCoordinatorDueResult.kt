/*
 * A due-state sync ends as Disabled, as Rejected, or as Vaults carrying the stored states it
 * returned, which may be an empty list.
 */
package com.alnemex.android.wallet.inactivity

/** Result from one due-state sync. */
sealed interface InactivityLifecycleCoordinatorDueResult {
    object Disabled : InactivityLifecycleCoordinatorDueResult
    object Rejected : InactivityLifecycleCoordinatorDueResult
    data class Vaults(val states: List<InactivityStoredState>) :
        InactivityLifecycleCoordinatorDueResult
}
