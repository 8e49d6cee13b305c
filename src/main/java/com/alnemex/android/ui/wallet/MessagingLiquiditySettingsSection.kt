/*
 * Shows the messaging liquidity settings panel inside a column. The panel gets the current state
 * value and a change callback that saves through the store and updates that same state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnemex.android.chat.MessagingLiquiditySettings
import com.alnemex.android.chat.MessagingLiquiditySettingsStore

@Composable
internal fun ColumnScope.MessagingLiquiditySettingsSection(
    messagingLiquiditySettings: MutableState<MessagingLiquiditySettings>,
    messagingLiquiditySettingsStore: MessagingLiquiditySettingsStore,
) {
    val settings = messagingLiquiditySettings.value
    // Keying remember on both the state and the store reuses one callback across recompositions
    // and rebuilds it only when either of them changes.
    val onChange = remember(messagingLiquiditySettings, messagingLiquiditySettingsStore) {
        MessagingLiquiditySettingsChange(
            messagingLiquiditySettingsStore = messagingLiquiditySettingsStore,
            messagingLiquiditySettings = messagingLiquiditySettings,
        )
    }
    MessagingLiquiditySettingsPanel(
        settings = settings,
        onChange = onChange,
    )
}
