/*
 * Exposes dismissAuthLink over the root UI state as a no-argument callback.
 */
package com.alnemex.android.ui.wallet

internal class DismissAuthLink(
    private val rootUiState: AlneMexRootUiState,
) : () -> Unit {
    override fun invoke() =
        dismissAuthLink(rootUiState)
}
