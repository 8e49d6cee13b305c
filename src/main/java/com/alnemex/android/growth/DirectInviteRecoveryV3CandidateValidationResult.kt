/*
 * Validation ends in one of two outcomes: a validated candidate or a seed for security
 * terminalization.
 */
package com.alnemex.android.growth

/**
 * Because the interface is sealed, a when over it needs only these two branches.
 */
internal sealed interface DirectInviteRecoveryV3CandidateValidationResult {
    class Valid(
        val candidate: DirectInviteRecoveryV3ValidatedCandidate,
    ) : DirectInviteRecoveryV3CandidateValidationResult

    class SecurityTerminalRequired(
        val seed: DirectInviteRecoveryV3TerminalizationSeed,
    ) : DirectInviteRecoveryV3CandidateValidationResult
}
