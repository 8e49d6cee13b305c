/*
 * Tells the held state to cancel its open when the Compose effect is disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class FullscreenMediaOpenStateDisposable(
    private val state: FullscreenMediaOpenState,
) : DisposableEffectResult {
    override fun dispose() {
        state.cancelOpen()
    }
}
