/*
 * Names why export cleanup happens: cancellation, a finished share, or backgrounding.
 */
package com.alnemex.android.ui.wallet

enum class WalletV2PaymentExportCleanupReason {
    Cancel,
    ShareCompleted,
    Background,
}
