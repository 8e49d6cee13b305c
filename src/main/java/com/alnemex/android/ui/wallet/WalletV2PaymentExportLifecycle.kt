/*
 * Contract for the export flow. Prepare a preview from a selection, materialize a share package
 * for that prepared preview, and clean up with a stated reason. Only cleanup is non-suspending.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportCleanupResult
import com.alnemex.android.wallet.ledger.PaymentExportPreviewResult
import com.alnemex.android.wallet.ledger.PaymentExportProductSelection
import com.alnemex.android.wallet.ledger.PaymentExportShareResult

internal interface WalletV2PaymentExportLifecycle {
    suspend fun preparePreview(
        selection: PaymentExportProductSelection,
    ): PaymentExportPreviewResult

    suspend fun materializeSharePackage(): PaymentExportShareResult

    fun cleanup(reason: WalletV2PaymentExportCleanupReason): PaymentExportCleanupResult
}
