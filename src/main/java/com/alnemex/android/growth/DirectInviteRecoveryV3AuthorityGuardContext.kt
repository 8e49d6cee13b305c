/*
 * Snapshots the four identifying fields of an active wallet guard handle so a later handle can be
 * compared with them.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

data class DirectInviteRecoveryV3AuthorityGuardContext(
    val walletBindingHash: String,
    val walletRevision: Long,
    val walletSessionEpochHash: String,
    val generation: Long,
) {
    /**
     * True only if all four fields are equal, so a change in binding hash, revision, session epoch
     * hash or generation makes the snapshot stale.
     */
    fun matches(handle: ActiveWalletGuardHandle): Boolean =
        walletBindingHash == handle.walletBindingHash &&
            walletRevision == handle.walletRevision &&
            walletSessionEpochHash == handle.walletSessionEpochHash &&
            generation == handle.generation

    companion object {
        /**
         * Copies each field from the handle, so from(h).matches(h) holds while h is unchanged.
         */
        fun from(handle: ActiveWalletGuardHandle) = DirectInviteRecoveryV3AuthorityGuardContext(
            walletBindingHash = handle.walletBindingHash,
            walletRevision = handle.walletRevision,
            walletSessionEpochHash = handle.walletSessionEpochHash,
            generation = handle.generation,
        )
    }
}
