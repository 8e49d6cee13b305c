/*
 * Carries an evidence candidate plus watchtower, attestor, audience, challenge and timing fields.
 */
package com.alnemex.android.wallet

/** Wallet-authenticated v1 payload; it is never chain-bound, mainnet-allowed or submission-ready. */
class AuthenticatedInactivityRecoveryChainBindingEvidenceV1(
    val evidence: InactivityRecoveryChainBindingEvidenceCandidateV1,
    val watchtowerId: String,
    val attestorPublicKeyHex: String,
    val attestorKeyId: String,
    val audience: String,
    val challengeNonce: String,
    val challengeIssuedAtMillis: Long,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
) {
    /**
     * These three flags are fixed getters that always return false, whatever the fields hold.
     */
    val chainBindingVerified: Boolean get() = false
    val submissionReady: Boolean get() = false
    val mainnetAllowed: Boolean get() = false
}
