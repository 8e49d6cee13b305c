/*
 * Saves edited messaging liquidity settings and writes the store's result into Compose state.
 * MessagingLiquiditySettingsChange holds the store and state as a one-argument function, so a
 * panel can take it directly as its change callback. Each invocation calls
 * updateMessagingLiquiditySettings.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.MessagingLiquiditySettings
import com.alnemex.android.chat.MessagingLiquiditySettingsStore

internal class MessagingLiquiditySettingsChange(
    private val messagingLiquiditySettingsStore: MessagingLiquiditySettingsStore,
    private val messagingLiquiditySettings: MutableState<MessagingLiquiditySettings>,
) : (MessagingLiquiditySettings) -> Unit {
    override fun invoke(settings: MessagingLiquiditySettings) {
        updateMessagingLiquiditySettings(
            messagingLiquiditySettingsStore = messagingLiquiditySettingsStore,
            messagingLiquiditySettings = messagingLiquiditySettings,
            settings = settings,
        )
    }
}

/** Stores the messaging liquidity settings and shows what the store kept. */
internal fun updateMessagingLiquiditySettings(
    messagingLiquiditySettingsStore: MessagingLiquiditySettingsStore,
    messagingLiquiditySettings: MutableState<MessagingLiquiditySettings>,
    settings: MessagingLiquiditySettings,
) {
    // Assigning the value returned by save, not settings, keeps the state equal to whatever the
    // store actually returned.
    messagingLiquiditySettings.value = messagingLiquiditySettingsStore.save(settings)
}
