/*
 * Rechecks one stored record against a fresh vault snapshot and the current wallet handle. The
 * record serves as its own trusted context, baseline and expected revision for the candidate
 * validator.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity

/**
 * Validates the single stored record with the given id against the current vault snapshot and the
 * expected active-wallet handle. Returns null unless the validator yields a valid candidate.
 */
internal object DirectInviteRecoveryV3FreshCandidate {
    fun validate(
        snapshot: DirectInviteRecoveryV3VaultSnapshot,
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String,
        walletIdentity: WalletGuardIdentity? = null,
    ): DirectInviteRecoveryV3ValidatedCandidate? {
        // A generation mismatch means the snapshot belongs to another authority handle, and a
        // negative vaultRevision is rejected before any record lookup.
        if (snapshot.authorityGeneration != expectedHandle.generation || snapshot.vaultRevision < 0L) return null
        // singleOrNull gives null both when no record has the id and when two or more do, so
        // duplicate ids are rejected rather than one being picked.
        val record = snapshot.records.singleOrNull { it.recordId == recordId } ?: return null
        // Any exception thrown while building the input or validating becomes null.
        val result = runCatching {
            DirectInviteRecoveryV3CandidateValidator.validate(
                DirectInviteRecoveryV3CandidateValidationInput(
                    candidate = DirectInviteRecoveryV3AuthenticatedCandidate.Decoded(record),
                    trustedContext = DirectInviteRecoveryV3TrustedCandidateContext.from(record, record.updatedAtEpochMs),
                    lastAuthenticatedValidRecord = record,
                    expectedRecordRevision = record.recordRevision,
                    expectedVaultRevision = snapshot.vaultRevision,
                    authority = DirectInviteRecoveryV3AuthorityGuardContext.from(expectedHandle),
                    currentHandle = expectedHandle,
                    authenticatedWalletIdentity = walletIdentity,
                    candidateVaultRecordCount = snapshot.records.size,
                ),
            )
        }.getOrNull()
        return (result as? DirectInviteRecoveryV3CandidateValidationResult.Valid)?.candidate
    }
}
