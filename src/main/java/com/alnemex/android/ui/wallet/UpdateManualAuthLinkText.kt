/*
 * Passes each edited manual auth link text to updateManualAuthLinkText with the root UI state.
 */
package com.alnemex.android.ui.wallet

internal class UpdateManualAuthLinkText(
    private val rootUiState: AlneMexRootUiState,
) : (String) -> Unit {
    override fun invoke(value: String) =
        updateManualAuthLinkText(rootUiState, value)
}
