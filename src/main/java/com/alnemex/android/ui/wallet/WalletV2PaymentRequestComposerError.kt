/*
 * Names the composer's two validation failures: a bad amount or a bad memo.
 */
package com.alnemex.android.ui.wallet

enum class WalletV2PaymentRequestComposerError {
    InvalidAmount,
    InvalidMemo
}
