/*
 * Decides whether the payment request UI is shown: it needs a known wallet network and the feature
 * enabled for that network.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.PaymentRequestV2Availability
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object WalletV2PaymentRequestUiAvailability {
	/**
	 * The null check runs first, so isEnabled only ever receives a non-null network.
	 */
	fun isVisible(configuration: WalletV2FeatureConfiguration, walletNetwork: CoreNetwork?): Boolean =
		walletNetwork != null && PaymentRequestV2Availability.isEnabled(configuration, walletNetwork)
}
