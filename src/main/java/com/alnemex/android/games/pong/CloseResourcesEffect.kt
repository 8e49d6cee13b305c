/*
 * Closes the audio controller, then the high-score store, when the owning Compose disposable
 * effect leaves composition.
 */
package com.alnemex.android.games.pong

import androidx.compose.runtime.DisposableEffectResult

internal class CloseResourcesEffect(
    private val audioController: AlneMexPongAudioController,
    private val highScoreStore: AlneMexPongHighScoreStore,
) : DisposableEffectResult {
    override fun dispose() {
        audioController.close()
        highScoreStore.close()
    }
}
