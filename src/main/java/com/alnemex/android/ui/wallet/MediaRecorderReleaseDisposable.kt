/*
 * Releases the voice recorder, if one is set, when the Compose effect is disposed; runCatching
 * catches and drops any exception from release.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class MediaRecorderReleaseDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val voiceUiState: AlneMexVoiceUiState
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            voiceUiState.recorder?.release()
        }
    }
}
