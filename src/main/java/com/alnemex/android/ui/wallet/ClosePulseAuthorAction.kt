/*
 * No-argument callback that passes its pulse UI state to closePulseAuthor.
 */
package com.alnemex.android.ui.wallet

internal data class ClosePulseAuthorAction(
    private val pulseUiState: AlneMexPulseUiState
) : () -> Unit {
    override fun invoke() {
        closePulseAuthor(pulseUiState)
    }
}
