/*
 * Implements the vault port by passing each call straight to a vault store and returning the
 * store's outcome unchanged.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3EffectVaultStoreAdapter(
    private val store: DirectInviteRecoveryV3VaultStore,
) : DirectInviteRecoveryV3EffectVaultPort {
    override fun load(expectedHandle: ActiveWalletGuardHandle, recordId: String): DirectInviteRecoveryV3LoadOutcome =
        store.load(expectedHandle, recordId)

    /**
     * Both revisions are Long, so swapping them would still compile. Keep this argument order
     * matched to the store's signature.
     */
    override fun compareAndRetain(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        expectedCanonicalRecordSha256: String,
    ): DirectInviteRecoveryV3CompareAndRetainOutcome = store.compareAndRetain(
        expectedHandle,
        expectedVaultRevision,
        recordId,
        expectedRecordRevision,
        expectedCanonicalRecordSha256,
    )
}
