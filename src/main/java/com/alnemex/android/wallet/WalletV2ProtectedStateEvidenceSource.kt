/*
 * Exposes suspending queries that report, for each wallet root, whether various kinds of protected
 * state exist, along with vault presence, programmable material evidence and a protected-funds
 * overview. Each query takes only the wallet root id, so callers combine the answers themselves,
 * and withReadSession passes this source to a block.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.vault.VaultLifecycleProtectedTemplatePresence

interface WalletV2ProtectedStateEvidenceSource {
    suspend fun hasClusteredAddress(walletRootId: String): Boolean
    suspend fun hasCommunicationIdentityAddress(walletRootId: String): Boolean
    suspend fun hasCommunicationReceiveState(walletRootId: String): Boolean
    suspend fun hasInactivityState(walletRootId: String): Boolean
    suspend fun hasPaymentAddress(walletRootId: String): Boolean
    suspend fun hasPaymentLedgerState(walletRootId: String): Boolean
    suspend fun hasPaymentRequest(walletRootId: String): Boolean
    suspend fun hasPaymentValuationState(walletRootId: String): Boolean
    suspend fun hasPrivacyState(walletRootId: String): Boolean
    suspend fun hasRestoreJournalState(walletRootId: String): Boolean
    suspend fun hasScheduledPayment(walletRootId: String): Boolean
    suspend fun hasWatchQueueState(walletRootId: String): Boolean
    suspend fun vaultPresence(walletRootId: String): VaultLifecycleProtectedTemplatePresence?
    suspend fun materialEvidence(walletRootId: String): WalletV2ProgrammableMaterialEvidence?

    // Sources without protected-funds data report no overview.
    suspend fun protectedFundsOverview(walletRootId: String): WalletV2ProtectedFundsOverview? = null

    /**
     * The default runs the block directly against this same source and returns its result, adding
     * no session of its own; implementations may override it to group several reads.
     */
    suspend fun <T> withReadSession(
        block: suspend (WalletV2ProtectedStateEvidenceSource) -> T
    ): T = block(this)
}
