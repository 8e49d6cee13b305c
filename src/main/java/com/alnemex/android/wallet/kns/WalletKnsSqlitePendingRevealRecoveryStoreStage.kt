/*
 * Stores a newly signed reveal as a Staged pending-reveal record and returns its fresh recovery
 * handle. Expired records are pruned before the capacity check. The clear metadata is built first,
 * and the payload copies its handle, state and times from it. Validation receives both before
 * insertion.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.WalletAddressRoute

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.stage(
    signedReveal: NativeSignedContextualMessageTransaction,
    operation: WalletKnsOperation,
    route: WalletAddressRoute,
    identitySequence: Long,
    intentSha256: String,
    expectedCommitTransactionId: String,
    stagedAtMillis: Long,
): String {
    pruneExpiredAuthenticated(stagedAtMillis)
    // Capacity counts the rows left after pruning, so expired entries free slots. A full store
    // fails instead of evicting.
    if (dao.count() >= maximumPendingReveals) recoveryFail(WalletKnsPendingRevealRecoveryFailure.Capacity)
    val recoveryHandle = uniqueHandle()
    // A signed reveal that lacks a transaction id is reported as a corrupt record.
    val revealTransactionIdHex = signedReveal.transactionIdHex
        ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
    val metadata = WalletKnsPendingRevealClearMetadata(
        recoveryHandle = recoveryHandle,
        state = WalletKnsPendingRevealState.Staged.storageValue,
        recoveryExpiresAtMillis = retentionFrom(stagedAtMillis),
        createdAtMillis = stagedAtMillis,
        updatedAtMillis = stagedAtMillis,
    )
    val payload = WalletKnsPendingRevealPayload(
        2,
        recoveryHandle,
        WalletKnsPendingRevealState.Staged,
        86400000L,
        metadata.recoveryExpiresAtMillis,
        metadata.createdAtMillis,
        metadata.updatedAtMillis,
        operation,
        route,
        identitySequence,
        intentSha256,
        expectedCommitTransactionId,
        revealTransactionIdHex,
        signedReveal,
        null,
    )
    validatePayload(payload, metadata)
    dao.insert(entity(metadata, payload))
    return recoveryHandle
}
