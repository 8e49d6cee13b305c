/*
 * Pairs a fingerprint string with a list of cluster ids.
 */
package com.alnemex.android.wallet.send

data class WalletPrivateSendMergeApproval(
    val fingerprint: String,
    val clusterIds: List<String>,
)
