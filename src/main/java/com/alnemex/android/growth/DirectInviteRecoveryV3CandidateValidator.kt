/*
 * A stateless entry point that passes the input to
 * DirectInviteRecoveryV3ValidatedCandidate.validate and returns its result unchanged.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3CandidateValidator {
    fun validate(input: DirectInviteRecoveryV3CandidateValidationInput): DirectInviteRecoveryV3CandidateValidationResult =
        DirectInviteRecoveryV3ValidatedCandidate.validate(input)
}
