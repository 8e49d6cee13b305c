/*
 * Bundles the planner's inputs as suppliers, so each value is read only when its function is
 * invoked; loadSha256 falls back to WalletPrivateSendSha256.jvm() when not passed.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.db.WalletAddressEntity

class WalletPrivateSendPlannerLoaders(
    val loadRequest: () -> WalletPrivateSendRequest,
    val loadCandidates: () -> WalletPrivateSendCandidateSnapshot,
    val loadChangeRecords: () -> List<WalletAddressEntity>,
    val loadFeePolicy: () -> WalletPrivateSendFeePolicy,
    val loadSha256: () -> WalletPrivateSendSha256 = { WalletPrivateSendSha256.jvm() },
)
