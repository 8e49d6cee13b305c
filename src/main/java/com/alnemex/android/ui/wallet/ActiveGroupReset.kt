/*
 * Disposal result that clears the foreground chat's active group id when the effect leaves
 * composition.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import com.alnemex.android.push.AlneMexForegroundChatState

class ActiveGroupReset : DisposableEffectResult {
    override fun dispose() {
        AlneMexForegroundChatState.setActiveGroupId(null)
    }
}
