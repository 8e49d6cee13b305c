/*
 * When its Compose effect is disposed, reports zoom as off through the latest callback held in the
 * state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class FullscreenImageZoomChangeDisposable(private val zoomedChangeState: State<(Boolean) -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        zoomedChangeState.value(false)
    }
}
