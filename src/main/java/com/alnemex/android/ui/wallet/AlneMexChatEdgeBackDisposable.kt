/*
 * Tears down edge-back state when the effect leaves composition: cancels the exit gate, then
 * cancels and clears the animation job.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class AlneMexChatEdgeBackDisposable(
    private val exitGate: AlneMexEdgeBackExitGate,
    private val animationRuntime: AlneMexEdgeBackAnimationRuntime
) : DisposableEffectResult {
    override fun dispose() {
        exitGate.cancel()
        animationRuntime.job?.cancel()
        animationRuntime.job = null
    }
}
