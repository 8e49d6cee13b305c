/*
 * On dispose, clears the foreground chat state's active peer address by setting it to null.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import com.alnemex.android.push.AlneMexForegroundChatState

class ForegroundChatDisposable : DisposableEffectResult {
    override fun dispose() {
        AlneMexForegroundChatState.setActiveChatPeerAddress(null)
    }
}
