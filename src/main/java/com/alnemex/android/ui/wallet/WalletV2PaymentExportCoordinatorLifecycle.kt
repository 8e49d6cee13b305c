/*
 * Implements the UI export lifecycle by forwarding every call to one payment export coordinator.
 * Preview preparation and share packaging are suspend calls passed straight through. Cleanup is
 * synchronous: it maps each cleanup reason to a distinct coordinator method and returns that
 * method's result unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportCleanupResult
import com.alnemex.android.wallet.ledger.PaymentExportPreviewResult
import com.alnemex.android.wallet.ledger.PaymentExportProductCoordinator
import com.alnemex.android.wallet.ledger.PaymentExportProductSelection
import com.alnemex.android.wallet.ledger.PaymentExportShareResult

/** Adapts the payment export coordinator to the UI lifecycle contract. */
class WalletV2PaymentExportCoordinatorLifecycle(
    private val coordinator: PaymentExportProductCoordinator,
) : WalletV2PaymentExportLifecycle {
    override suspend fun preparePreview(
        selection: PaymentExportProductSelection,
    ): PaymentExportPreviewResult = coordinator.preparePreview(selection)

    override suspend fun materializeSharePackage(): PaymentExportShareResult =
        coordinator.materializeSharePackage()

    /**
     * The when is exhaustive over the three reasons, so adding a reason forces a new mapping here.
     */
    override fun cleanup(reason: WalletV2PaymentExportCleanupReason): PaymentExportCleanupResult =
        when (reason) {
            WalletV2PaymentExportCleanupReason.Cancel -> coordinator.cancel()
            WalletV2PaymentExportCleanupReason.ShareCompleted -> coordinator.shareCompleted()
            WalletV2PaymentExportCleanupReason.Background -> coordinator.appDidEnterBackground()
        }
}
