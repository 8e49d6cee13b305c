/*
 * Receives a capture target and the active wallet, which may be null, when the registry restores a
 * camera return route.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletSummary

interface ChatCameraReturnRouteRestorer {
    fun restore(target: ChatCameraCaptureTarget, activeWallet: WalletSummary?)
}
