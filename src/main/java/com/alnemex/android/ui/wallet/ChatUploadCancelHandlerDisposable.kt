/*
 * Unregisters an upload cancel handler from the shared bus when its Compose effect is disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

class ChatUploadCancelHandlerDisposable(
    private val cancelHandler: Function1<*, *>
) : DisposableEffectResult {
    override fun dispose() {
        // The reference check leaves any different handler on the bus untouched.
        if (ChatUploadCancelBus.handler === cancelHandler) {
            ChatUploadCancelBus.handler = null
        }
    }
}
