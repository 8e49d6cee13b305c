/*
 * Saves a chosen default send route mode and mirrors the result into Compose state.
 * DefaultSendRouteModeChange binds the store and state into a plain one-argument callback, and
 * each call forwards to updateDefaultSendRouteMode.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.fast.FastSendRouteDefaultMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore

internal class DefaultSendRouteModeChange(
    private val sendRoutePreferenceStore: FastSendRoutePreferenceStore,
    private val defaultSendRouteMode: MutableState<FastSendRouteDefaultMode>,
) : (FastSendRouteDefaultMode) -> Unit {
    override fun invoke(mode: FastSendRouteDefaultMode) {
        updateDefaultSendRouteMode(
            sendRoutePreferenceStore = sendRoutePreferenceStore,
            defaultSendRouteMode = defaultSendRouteMode,
            mode = mode,
        )
    }
}

/** Stores the default send route and shows what the store kept. */
internal fun updateDefaultSendRouteMode(
    sendRoutePreferenceStore: FastSendRoutePreferenceStore,
    defaultSendRouteMode: MutableState<FastSendRouteDefaultMode>,
    mode: FastSendRouteDefaultMode,
) {
    // The state takes saveDefault's return value rather than mode, so the UI shows exactly what
    // the store kept, even if that differs from the request.
    defaultSendRouteMode.value = sendRoutePreferenceStore.saveDefault(mode)
}
