/*
 * No-argument callback that passes its pulse UI state to closePulsePost.
 */
package com.alnemex.android.ui.wallet

internal data class ClosePulsePostAction(
    private val pulseUiState: AlneMexPulseUiState
) : () -> Unit {
    override fun invoke() {
        closePulsePost(pulseUiState)
    }
}
