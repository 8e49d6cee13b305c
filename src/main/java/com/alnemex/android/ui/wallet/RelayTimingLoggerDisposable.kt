/*
 * Clears the shared relay timing logger when the effect that returned this object is disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import com.alnemex.android.chat.AlneMexRelayTimingLogger

class RelayTimingLoggerDisposable : DisposableEffectResult {
    override fun dispose() {
        AlneMexRelayTimingLogger.clear()
    }
}
