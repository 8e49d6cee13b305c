/*
 * Adapts a DirectInviteRecoveryV3VaultStore to the DirectInviteRecoveryV3CompletionVaultPort
 * interface by forwarding each call unchanged to the store. It adds no state, checks or ordering
 * of its own. Every operation takes the expected ActiveWalletGuardHandle first, so any guard check
 * and revision comparison happens inside the store. Each outcome returned is the store's own
 * result.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteRecoveryV3CommittedBootstrapDecryptOperation
import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3CompletionVaultStoreAdapter(
    private val store: DirectInviteRecoveryV3VaultStore,
) : DirectInviteRecoveryV3CompletionVaultPort {
    /**
     * Loading with no record id returns the store's outcome for the whole vault, while load below
     * narrows the call to one record id.
     */
    override fun loadAll(expectedHandle: ActiveWalletGuardHandle): DirectInviteRecoveryV3LoadOutcome =
        store.load(expectedHandle)

    override fun load(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String,
    ): DirectInviteRecoveryV3LoadOutcome = store.load(expectedHandle, recordId)

    /**
     * Named arguments tie the vault and record revisions, both Long, to the right parameters,
     * where a positional mix-up would still compile.
     */
    override fun compareAndSwap(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        replacement: DirectInviteRecoveryV3Record,
    ): DirectInviteRecoveryV3CompareAndSwapOutcome =
        store.compareAndSwap(
            expectedHandle = expectedHandle,
            expectedVaultRevision = expectedVaultRevision,
            recordId = recordId,
            expectedRecordRevision = expectedRecordRevision,
            replacement = replacement,
        )

    override fun commitFreshReceipt(
        expectedHandle: ActiveWalletGuardHandle,
        request: DirectInviteRecoveryV3AtomicReceiptCommitRequest,
    ): DirectInviteRecoveryV3AtomicReceiptCommitOutcome =
        store.commitFreshReceipt(expectedHandle, request)

    /**
     * Unlike compareAndSwap, this takes a canonical record SHA-256 string in place of a
     * replacement record and passes it through as is.
     */
    override fun compareAndRetain(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        expectedCanonicalRecordSha256: String,
    ): DirectInviteRecoveryV3CompareAndRetainOutcome =
        store.compareAndRetain(
            expectedHandle = expectedHandle,
            expectedVaultRevision = expectedVaultRevision,
            recordId = recordId,
            expectedRecordRevision = expectedRecordRevision,
            expectedCanonicalRecordSha256 = expectedCanonicalRecordSha256,
        )

    override fun decryptCommittedBootstrap(
        expectedHandle: ActiveWalletGuardHandle,
        request: DirectInviteRecoveryV3BootstrapDecryptRequest,
        operation: DirectInviteRecoveryV3CommittedBootstrapDecryptOperation,
    ): DirectInviteRecoveryV3BootstrapDecryptOutcome =
        store.decryptCommittedBootstrap(
            expectedHandle = expectedHandle,
            request = request,
            operation = operation,
        )
}
