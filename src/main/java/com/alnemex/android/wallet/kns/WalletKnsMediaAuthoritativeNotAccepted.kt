/*
 * Holds the result of checking a provider's not-accepted proof against an authorization, a journal
 * record, an endpoint, a trust set and a signature verifier. The constructor is private, so
 * verifyJournalProof is the only way to build an instance. It passes every check to
 * WalletKnsImageProviderNotAcceptedProof.verifyJournalProofFields and copies the five identifiers
 * that call returns. If that call throws, no instance is created.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaAuthoritativeNotAccepted private constructor(
    val authorizationId: String,
    val providerIdempotencyId: String,
    val providerKeyId: String,
    val providerOrigin: String,
    val checkedAtMillis: Long,
) {
    companion object {
        fun verifyJournalProof(
            proof: WalletKnsImageProviderNotAcceptedProof,
            authorization: WalletKnsMediaAuthorization,
            journalRecord: WalletKnsMediaUploadJournalRecord,
            endpoint: WalletKnsImageProviderEndpoint,
            trustSet: WalletKnsImageProviderTrustSet,
            signatureVerifier: WalletKnsImageProviderSignatureVerifier,
            observedAtMillis: Long,
        ): WalletKnsMediaAuthoritativeNotAccepted {
            val verified = WalletKnsImageProviderNotAcceptedProof.verifyJournalProofFields(
                proof = proof,
                authorization = authorization,
                journalRecord = journalRecord,
                endpoint = endpoint,
                trustSet = trustSet,
                signatureVerifier = signatureVerifier,
                observedAtMillis = observedAtMillis,
            )
            return WalletKnsMediaAuthoritativeNotAccepted(
                authorizationId = verified.authorizationId,
                providerIdempotencyId = verified.providerIdempotencyId,
                providerKeyId = verified.providerKeyId,
                providerOrigin = verified.providerOrigin,
                checkedAtMillis = verified.checkedAtMillis,
            )
        }
    }

    /**
     * Leaves out the proof and the identifiers, so logging an instance does not print them.
     */
    override fun toString(): String = "WalletKnsMediaAuthoritativeNotAccepted(proof=[redacted], identifiers=[redacted])"
}
