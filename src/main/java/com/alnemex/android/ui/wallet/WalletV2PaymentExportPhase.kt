package com.alnemex.android.ui.wallet

/**
 * Cleanup and CleanupRequired are separate: only Cleanup counts as busy.
 */
enum class WalletV2PaymentExportPhase {
    Selection,
    Preparing,
    DisclosurePreview,
    Materializing,
    NativeShare,
    Cleanup,
    CleanupRequired,
    Unavailable,
}
