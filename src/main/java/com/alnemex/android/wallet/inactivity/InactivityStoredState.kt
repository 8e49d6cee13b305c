/*
 * Bundles a lifecycle state with its beneficiaries and state hash; both checks validate the state
 * against the beneficiaries before checking the hash.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityStoredState(
    val state: InactivityLifecycleState,
    val beneficiaries: List<InactivityBeneficiary>,
    val stateHash: String,
) {
    fun validate() {
        state.validate(beneficiaries)
        requireInactivityHash(stateHash)
    }

    /**
     * Differs from validate only by calling the state's initial-state check.
     */
    fun validateInitial() {
        state.validateInitial(beneficiaries)
        requireInactivityHash(stateHash)
    }
}
