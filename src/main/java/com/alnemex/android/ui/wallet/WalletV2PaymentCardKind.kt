/*
 * Distinguishes whether a payment card shows a request or a receipt.
 */
package com.alnemex.android.ui.wallet

enum class WalletV2PaymentCardKind {
    Request,
    Receipt,
}
