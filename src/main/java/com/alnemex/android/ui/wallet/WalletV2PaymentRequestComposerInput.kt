/*
 * Optional amount in sompi, optional memo and lifetime in milliseconds for one payment request.
 */
package com.alnemex.android.ui.wallet

data class WalletV2PaymentRequestComposerInput(
	val amountSompi: Long?,
	val memo: String?,
	val lifetimeMillis: Long,
)
