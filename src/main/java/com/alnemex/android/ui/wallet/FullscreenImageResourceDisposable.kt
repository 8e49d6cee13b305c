/*
 * Closes the decoded fullscreen resource owner when the enclosing Compose disposable effect is
 * disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class FullscreenImageResourceDisposable(private val owner: FullscreenDecodedResourceOwner<*>) : DisposableEffectResult {
    override fun dispose() {
        owner.close()
    }
}
