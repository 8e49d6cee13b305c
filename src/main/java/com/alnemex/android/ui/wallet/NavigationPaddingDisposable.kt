/*
 * DisposableEffect result that removes each view's global-layout listener when the effect leaves
 * composition.
 */
package com.alnemex.android.ui.wallet

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class NavigationPaddingDisposable(
    private val listeners: List<Pair<View, ViewTreeObserver.OnGlobalLayoutListener>>
) : DisposableEffectResult {
    override fun dispose() {
        listeners.forEach { (view, listener) ->
            if (view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    }
}
