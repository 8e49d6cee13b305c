/*
 * Exposes toggleAuthQrScanner over the root UI state as a no-argument callback.
 */
package com.alnemex.android.ui.wallet

internal class ToggleAuthQrScanner(
    private val rootUiState: AlneMexRootUiState,
) : () -> Unit {
    override fun invoke() =
        toggleAuthQrScanner(rootUiState)
}
