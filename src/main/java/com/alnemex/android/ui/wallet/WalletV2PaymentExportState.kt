package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportPreview
import com.alnemex.android.wallet.ledger.PaymentExportSharePackage

internal data class WalletV2PaymentExportState(
    val phase: WalletV2PaymentExportPhase,
    val draft: WalletV2PaymentExportDraft,
    val preview: PaymentExportPreview? = null,
    val sharePackage: PaymentExportSharePackage? = null,
    val error: WalletV2PaymentExportError? = null,
) {
    /**
     * True only while work is running. Selection, preview, share, CleanupRequired and Unavailable
     * all report false.
     */
    val isBusy: Boolean
        get() = phase == WalletV2PaymentExportPhase.Preparing ||
            phase == WalletV2PaymentExportPhase.Materializing ||
            phase == WalletV2PaymentExportPhase.Cleanup
}
