/*
 * Composer input; empty amount and memo and a one-hour lifetime by default.
 */
package com.alnemex.android.ui.wallet

data class WalletV2PaymentRequestComposerDraft(val amountKas: String = "", val memo: String = "", val lifetime: WalletV2PaymentRequestLifetime = WalletV2PaymentRequestLifetime.OneHour)
