/*
 * Bundles the inputs for one private send into a single value.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork

data class WalletPrivateSendRequest(
    val requestId: String,
    val walletRootId: String,
    val network: CoreNetwork,
    val intent: WalletPrivateSendIntent,
    val recipientAddress: String,
    val recipientScriptPublicKeyHex: String,
    val recipientScriptVersion: Int = 0,
    val amountSompi: Long? = null,
    val sweepClusterId: String? = null,
    val payloadHex: String = "",
    val mergeApproval: WalletPrivateSendMergeApproval? = null
)
