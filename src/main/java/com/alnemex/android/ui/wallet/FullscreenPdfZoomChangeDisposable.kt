/*
 * When its Compose effect is disposed, tells the current PDF zoom callback that zoom is now false.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class FullscreenPdfZoomChangeDisposable(private val zoomedChangeState: State<(Boolean) -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        zoomedChangeState.value(false)
    }
}
