/*
 * Bundles the suppliers for candidates, change records, fee policy and a SHA-256 digester.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.db.WalletAddressEntity

class WalletPrivateSendRevalidationLoaders(
    val loadCandidates: () -> WalletPrivateSendCandidateSnapshot,
    val loadChangeRecords: () -> List<WalletAddressEntity>,
    val loadFeePolicy: () -> WalletPrivateSendFeePolicy,
    val loadSha256: () -> WalletPrivateSendSha256 = { WalletPrivateSendSha256.jvm() },
)
