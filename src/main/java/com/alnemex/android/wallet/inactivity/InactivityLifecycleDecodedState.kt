/*
 * Pairs a state with its beneficiaries so validate checks the state against that list.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityLifecycleDecodedState(
    val state: InactivityLifecycleState,
    val beneficiaries: List<InactivityBeneficiary>,
) {
    fun validate() {
        state.validate(beneficiaries)
    }
}
