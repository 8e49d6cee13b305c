/*
 * Result of checking composer input: either the accepted input or exactly one error, so a when
 * over both cases is exhaustive.
 */
package com.alnemex.android.ui.wallet

sealed interface WalletV2PaymentRequestComposerValidation {
	data class Valid(val input: WalletV2PaymentRequestComposerInput) : WalletV2PaymentRequestComposerValidation

	data class Invalid(
		val error: WalletV2PaymentRequestComposerError,
	) : WalletV2PaymentRequestComposerValidation
}
