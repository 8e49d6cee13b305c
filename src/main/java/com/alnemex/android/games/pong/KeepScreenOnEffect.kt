/*
 * On disposal, writes the stored earlier keep-screen-on value back to the root view, undoing
 * changes made meanwhile.
 */
package com.alnemex.android.games.pong

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnEffect(
    private val rootView: View,
    private val previousKeepScreenOn: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previousKeepScreenOn
    }
}
