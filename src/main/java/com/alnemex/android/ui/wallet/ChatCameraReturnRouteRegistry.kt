/*
 * Keeps a weak reference to the most recently registered restorer and forwards restore calls to
 * it. A call is dropped if nothing is registered yet or the restorer was collected.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletSummary
import java.lang.ref.WeakReference

object ChatCameraReturnRouteRegistry {
    @Volatile
    private var current: WeakReference<ChatCameraReturnRouteRestorer?> = WeakReference(null)

    fun register(restorer: ChatCameraReturnRouteRestorer) {
        current = WeakReference(restorer)
    }

    fun restore(target: ChatCameraCaptureTarget, activeWallet: WalletSummary?) {
        current.get()?.restore(target, activeWallet)
    }
}
