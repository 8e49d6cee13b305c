/*
 * Outcome of a coordinator due query: disabled, rejected, or the due vault states.
 */
package com.alnemex.android.wallet.vault

sealed interface VaultLifecycleCoordinatorDueResult {
    /**
     * Disabled and Rejected are singletons with no data. Only Vaults carries states.
     */
    object Disabled : VaultLifecycleCoordinatorDueResult

    data class Vaults(
        val states: List<VaultLifecycleStoredState>,
    ) : VaultLifecycleCoordinatorDueResult

    object Rejected : VaultLifecycleCoordinatorDueResult
}
