/*
 * Pairs a persisted media chain snapshot with its signed commit transaction, and only the internal
 * seal can issue the pair. The init block treats three cases as a corrupt record: a snapshot
 * without valid provenance, a signed commit whose transaction id differs from the snapshot's
 * expected commit id, and a blank transaction hex.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction

/** Revalidated commit credential handed out once a CommitReady record is claimed for broadcast. */
class WalletKnsMediaChainCommitClaim private constructor(
    val snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
    internal val signedCommit: NativeSignedContextualMessageTransaction,
    private val issuanceSeal: Any,
) {
    companion object {
        fun issue(
            issuer: Any,
            snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
            signedCommit: NativeSignedContextualMessageTransaction,
        ): WalletKnsMediaChainCommitClaim {
            if (issuer !== WalletKnsMediaChainCommitClaimIssuanceSeal) corruptRecord()
            return WalletKnsMediaChainCommitClaim(snapshot, signedCommit, issuer)
        }
    }

    /**
     * This runs for every construction, so even a claim built through issue is checked against its
     * snapshot.
     */
    init {
        if (
            issuanceSeal !== WalletKnsMediaChainCommitClaimIssuanceSeal ||
            !snapshot.hasValidProvenance() ||
            signedCommit.transactionIdHex != snapshot.expectedCommitTransactionId ||
            signedCommit.transactionHex.isBlank()
        ) corruptRecord()
    }

    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainCommitClaimIssuanceSeal && snapshot.hasValidProvenance()

    override fun toString(): String = "WalletKnsMediaChainCommitClaim(snapshot=$snapshot, signedCommit=[redacted])"
}

/** Singleton seal that gates issuance of commit claims. */
internal object WalletKnsMediaChainCommitClaimIssuanceSeal
