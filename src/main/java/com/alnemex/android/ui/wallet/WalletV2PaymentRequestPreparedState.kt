/*
 * Caches the last prepared payment request together with the context and input it was built for,
 * so it can be handed out again instead of rebuilt. The state is immutable: store and invalidate
 * return new values that the caller must keep.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.PreparedPaymentRequestV2

data class WalletV2PaymentRequestPreparedState(
	val context: WalletV2PaymentRequestComposerContext? = null,
	val input: WalletV2PaymentRequestComposerInput? = null,
	val prepared: PreparedPaymentRequestV2? = null,
) {
	// Returns the cached request only when context and input match and it stays valid long enough.
	fun reusableFor(
		candidate: WalletV2PaymentRequestComposerInput,
		candidateContext: WalletV2PaymentRequestComposerContext,
		nowMillis: Long,
		minimumRemainingValidityMillis: Long = 60_000L,
	): PreparedPaymentRequestV2? {
		val preparedValue = prepared ?: return null
		return preparedValue.takeIf {
			// Data-class equality means any change to amount, memo, lifetime or context misses the
			// cache, and by default a request with under one minute of validity left is also
			// refused.
			context == candidateContext &&
				input == candidate &&
				it.hasSufficientRemainingValidity(nowMillis, minimumRemainingValidityMillis)
		}
	}

	fun store(
		candidate: WalletV2PaymentRequestComposerInput,
		candidateContext: WalletV2PaymentRequestComposerContext,
		value: PreparedPaymentRequestV2,
	): WalletV2PaymentRequestPreparedState = copy(
		context = candidateContext,
		input = candidate,
		prepared = value,
	)

	/**
	 * Drops all three fields at once by returning the shared empty state.
	 */
	fun invalidate(): WalletV2PaymentRequestPreparedState = Empty

	companion object {
		val Empty = WalletV2PaymentRequestPreparedState()
	}
}
