/*
 * The export step at which the user-visible failure occurred.
 */
package com.alnemex.android.ui.wallet

internal enum class WalletV2PaymentExportError {
    Unavailable,
    Preview,
    Share,
    Cleanup,
}
