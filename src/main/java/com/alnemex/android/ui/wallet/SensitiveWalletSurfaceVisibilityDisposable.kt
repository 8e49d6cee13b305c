/*
 * Serves as a DisposableEffect cleanup that, when disposed, reports sensitive content as no longer
 * visible, but only if it was built with sensitiveWalletSurfaceVisible true.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class SensitiveWalletSurfaceVisibilityDisposable(
    private val sensitiveWalletSurfaceVisible: Boolean,
    private val callbacks: AlneMexAppCallbacks,
) : DisposableEffectResult {
    override fun dispose() {
        if (sensitiveWalletSurfaceVisible) {
            callbacks.onSensitiveContentVisibilityChanged(false)
        }
    }
}
