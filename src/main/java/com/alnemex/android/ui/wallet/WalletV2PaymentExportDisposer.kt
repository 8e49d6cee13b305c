/*
 * Cleans up a Compose disposable effect by detaching the lifecycle observer from its owner and
 * then closing the export controller when the effect leaves composition.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class WalletV2PaymentExportDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: WalletV2PaymentExportController
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        controller.close()
    }
}
