/*
 * Lays out the network settings in a column, from top to bottom: the network selector, then the
 * node connection panel, then KaspaNetworkAutomaticPanel. The first two read their current values
 * from the constructor fields and send edits back only through the matching callbacks, so the
 * caller owns and updates that state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.KaspaNodeConnectionMode

internal class SettingsNetworkPanel(
    private val network: CoreNetwork,
    private val onNetworkChange: (CoreNetwork) -> Unit,
    private val nodeConnectionMode: KaspaNodeConnectionMode,
    private val fixedGrpcEndpoint: String,
    private val onNodeConnectionModeChange: (KaspaNodeConnectionMode) -> Unit,
    private val onFixedGrpcEndpointChange: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The network and its change callback are passed by position, so the selector's parameter
        // order must stay network first, then callback.
        AlneMexWalletNetworkSelector(network, onNetworkChange)
        NodeConnectionPanel(
            nodeConnectionMode = nodeConnectionMode,
            fixedGrpcEndpoint = fixedGrpcEndpoint,
            onNodeConnectionModeChange = onNodeConnectionModeChange,
            onFixedGrpcEndpointChange = onFixedGrpcEndpointChange,
        )
        KaspaNetworkAutomaticPanel()
    }
}
