/*
 * Swaps a record for its sanitized terminal form using the seed's revisions and record id, and
 * passes the store's outcome back unchanged.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal object DirectInviteRecoveryV3TerminalCAS {
    fun execute(
        store: DirectInviteRecoveryV3VaultStore,
        expectedHandle: ActiveWalletGuardHandle,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        seed: DirectInviteRecoveryV3TerminalizationSeed,
    ): DirectInviteRecoveryV3CompareAndSwapOutcome {
        // Only the master gate is checked here, and a seed that is invalid for this handle is
        // rejected without touching the store.
        if (!gates.masterEnabled || !seed.isValid(expectedHandle)) {
            return DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected
        }
        return store.compareAndSwap(
            expectedHandle = expectedHandle,
            expectedVaultRevision = seed.expectedVaultRevision,
            recordId = seed.trustedRecordId,
            expectedRecordRevision = seed.expectedRecordRevision,
            replacement = seed.sanitizedTerminalRecord,
        )
    }
}
