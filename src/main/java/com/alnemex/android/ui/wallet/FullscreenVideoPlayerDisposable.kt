/*
 * Resets a video player's shared Compose state when the effect that returned this object is
 * disposed: the controls generation goes up by one, and both the prepared and first-frame flags go
 * back to false.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class FullscreenVideoPlayerDisposable(
    private val controlsGeneration: MutableState<Int>,
    private val isPrepared: MutableState<Boolean>,
    private val hasRenderedFirstFrame: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        controlsGeneration.value += 1
        isPrepared.value = false
        hasRenderedFirstFrame.value = false
    }
}
