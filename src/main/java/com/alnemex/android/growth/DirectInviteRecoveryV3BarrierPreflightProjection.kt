/*
 * Records the wallet binding, revision, session epoch and generation a barrier expects, along with
 * contact and dedupe hashes, and tests a wallet guard handle against that expectation.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

class DirectInviteRecoveryV3BarrierPreflightProjection internal constructor(
    val localContactIdHash: String,
    val inboundDedupeHash: String,
    val expectedWalletBindingHash: String,
    val expectedWalletRevision: Long,
    val expectedWalletSessionEpochHash: String,
    val expectedGeneration: Long,
) {
    /**
     * True only for a non-null handle whose binding hash, revision, session epoch hash and
     * generation all equal the expected values. The contact and dedupe hashes play no part.
     */
    fun matches(handle: ActiveWalletGuardHandle?): Boolean =
        handle != null &&
            handle.walletBindingHash == expectedWalletBindingHash &&
            handle.walletRevision == expectedWalletRevision &&
            handle.walletSessionEpochHash == expectedWalletSessionEpochHash &&
            handle.generation == expectedGeneration
}
