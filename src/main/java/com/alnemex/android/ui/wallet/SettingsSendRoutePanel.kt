/*
 * Shows the default send-route setting. It reads the current mode from a shared MutableState and
 * saves changes through a DefaultSendRouteModeChange handler that is given both the state and the
 * preference store.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnemex.android.fast.FastSendRouteDefaultMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore

internal class SettingsSendRoutePanel(
    private val autoSendRouteHasSpendableKas: Boolean,
    private val defaultSendRouteMode: MutableState<FastSendRouteDefaultMode>,
    private val sendRoutePreferenceStore: FastSendRoutePreferenceStore,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading value here, during composition, subscribes this content to the state, so it
        // recomposes whenever the mode changes.
        val mode = defaultSendRouteMode.value
        // Keyed on the state object and the store, the same handler is reused across
        // recompositions, so the callback stays stable; passing a different store or state builds
        // a new one.
        val onModeChange = remember(defaultSendRouteMode, sendRoutePreferenceStore) {
            DefaultSendRouteModeChange(
                sendRoutePreferenceStore = sendRoutePreferenceStore,
                defaultSendRouteMode = defaultSendRouteMode,
            )
        }
        SendRouteDefaultSettingsPanel(
            mode = mode,
            autoSendRouteEnabled = autoSendRouteHasSpendableKas,
            onModeChange = onModeChange,
        )
    }
}
