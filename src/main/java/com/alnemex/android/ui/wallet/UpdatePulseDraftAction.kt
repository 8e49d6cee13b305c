/*
 * Single-argument callback that passes each new draft text and the pulse UI state to
 * updatePulseDraft.
 */
package com.alnemex.android.ui.wallet

internal data class UpdatePulseDraftAction(
    private val pulseUiState: AlneMexPulseUiState
) : (String) -> Unit {
    override fun invoke(value: String) {
        updatePulseDraft(
            pulseUiState = pulseUiState,
            value = value
        )
    }
}
