/*
 * Declares the wallet-guarded vault operations: loading all records or one, an atomic
 * fresh-receipt commit, compare-and-retain and compare-and-swap on one record, and committed
 * bootstrap decryption. Every method takes the expected guard handle. Retain and swap also take an
 * expected vault revision and record revision, so a caller must first load the current state to
 * obtain them.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteRecoveryV3CommittedBootstrapDecryptOperation
import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal interface DirectInviteRecoveryV3CompletionVaultPort {
    fun loadAll(
        expectedHandle: ActiveWalletGuardHandle
    ): DirectInviteRecoveryV3LoadOutcome

    fun load(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String
    ): DirectInviteRecoveryV3LoadOutcome

    /**
     * Defaults to GuardRejected, so an implementation that does not override it refuses every
     * commit.
     */
    fun commitFreshReceipt(
        expectedHandle: ActiveWalletGuardHandle,
        request: DirectInviteRecoveryV3AtomicReceiptCommitRequest
    ): DirectInviteRecoveryV3AtomicReceiptCommitOutcome = DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GuardRejected

    /**
     * Takes no replacement: it matches revisions and the canonical record hash and reports a
     * retain outcome.
     */
    fun compareAndRetain(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        expectedCanonicalRecordSha256: String
    ): DirectInviteRecoveryV3CompareAndRetainOutcome

    fun compareAndSwap(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        replacement: DirectInviteRecoveryV3Record
    ): DirectInviteRecoveryV3CompareAndSwapOutcome

    /**
     * Also defaults to GuardRejected unless an implementation overrides it.
     */
    fun decryptCommittedBootstrap(
        expectedHandle: ActiveWalletGuardHandle,
        request: DirectInviteRecoveryV3BootstrapDecryptRequest,
        operation: DirectInviteRecoveryV3CommittedBootstrapDecryptOperation
    ): DirectInviteRecoveryV3BootstrapDecryptOutcome = DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected
}
