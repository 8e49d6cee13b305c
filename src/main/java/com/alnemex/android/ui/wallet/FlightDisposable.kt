/*
 * Disposable-effect result that cancels the given single-flight when Compose disposes the effect.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

private class FlightDisposable(
    private val flight: FullscreenExactRevisionSingleFlight<*>,
) : DisposableEffectResult {
    override fun dispose() {
        flight.cancel()
    }
}
