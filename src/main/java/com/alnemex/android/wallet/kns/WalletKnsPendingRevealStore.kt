/*
 * Declares the suspend operations for holding a signed reveal transaction from staging until
 * removal. After staging, every operation addresses a record by a recovery handle string.
 * recoveryCandidates and inspectRecovery expose what is held, and the registry's persistentStore
 * returns an instance.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * Canonical durable project-owned custody store for a completed media commit's reveal payload.
 */
interface WalletKnsPendingRevealStore {
    /**
     * stage is the only member that takes the reveal's details and the signed transaction, and it
     * returns a String.
     */
    suspend fun stage(
        operation: WalletKnsOperation,
        route: WalletAddressRoute,
        identitySequence: Long,
        intentSha256: String,
        expectedCommitTransactionId: String,
        signedReveal: NativeSignedContextualMessageTransaction,
    ): String

    suspend fun beginReveal(recoveryHandle: String): WalletKnsPendingReveal
    suspend fun markCommitAccepted(recoveryHandle: String, transactionId: String)
    suspend fun recoveryCandidates(): List<WalletKnsPendingRevealRecoveryCandidate>
    suspend fun inspectRecovery(recoveryHandle: String): WalletKnsPendingRevealRecoveryInspection
    suspend fun removeAfterAcceptedReveal(recoveryHandle: String, transactionId: String)
    suspend fun discardStaged(recoveryHandle: String)
    suspend fun releaseResuming(recoveryHandle: String)
}
