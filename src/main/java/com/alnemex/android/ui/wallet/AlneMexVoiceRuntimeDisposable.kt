/*
 * Undoes a Compose effect's screen changes on dispose by putting back the saved keep-screen-on
 * flag.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class AlneMexVoiceRuntimeDisposable(
    private val rootView: View,
    private val previousKeepScreenOn: Boolean,
    private val previousOrientation: Int?,
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previousKeepScreenOn
        // Null means no orientation was saved, so the current one stays.
        previousOrientation?.let { activity.requestedOrientation = it }
    }
}
