package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.fast.FastSendRouteDefaultMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore

/**
 * Binds the store and state at construction, like [MessagingLiquiditySettingsChange]; callers keep
 * one remembered instance.
 */
internal class SendRouteDefaultModeChange(
    private val sendRoutePreferenceStore: FastSendRoutePreferenceStore,
    private val defaultSendRouteMode: MutableState<FastSendRouteDefaultMode>,
) : (FastSendRouteDefaultMode) -> Unit {
    override fun invoke(mode: FastSendRouteDefaultMode) {
        defaultSendRouteMode.value = sendRoutePreferenceStore.saveDefault(mode)
    }
}
