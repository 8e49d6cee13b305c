/*
 * Clears the active wallet selection in the avatar snapshot runtime when its Compose effect is
 * disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime

class ActiveWalletClearDisposable : DisposableEffectResult {
    override fun dispose() {
        AlneMexProfileAvatarSnapshotRuntime.selectActiveWallet(null)
    }
}
