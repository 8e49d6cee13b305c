/*
 * Carries the inputs for one safe-send admission check: feature configuration, network, amount in
 * sompi, recipient source, allowlist policy and a caller-supplied current time in milliseconds.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

data class WalletSafeSendAdmissionRequest(
    val configuration: WalletV2FeatureConfiguration,
    val network: CoreNetwork,
    val amountSompi: Long,
    val source: WalletSafeSendRecipientSource,
    val allowlistPolicy: WalletSafeSendAllowlistPolicy,
    val nowMillis: Long,
)
