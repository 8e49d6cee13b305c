/*
 * Suspending evidence source that returns a candidate string for a chain-binding request and
 * signed envelope bytes for a challenge.
 */
package com.alnemex.android.wallet

interface InactivityRecoveryBeneficiaryEvidencePort {
    suspend fun fetchCandidate(request: InactivityRecoveryChainBindingRequestV1): String
    suspend fun fetchSignedEnvelope(
        challenge: InactivityRecoveryChainBindingEvidenceChallengeV1
    ): ByteArray
}
