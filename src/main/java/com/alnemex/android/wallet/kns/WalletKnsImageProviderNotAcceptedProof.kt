/*
 * Holds a provider's signed statement that a store attempt was not accepted, and turns it into
 * canonical JSON for signing and sending. The companion's verifier checks a proof against a
 * journal record, its descriptor, its authorization and the expected endpoint in a fixed order:
 * payload shape and signature format, then origin, journal binding, authorization, descriptor
 * hash, timestamps, and the cryptographic signature last. Each failed check hands a specific
 * failure code to providerFail. On success it returns only the identifying fields and the check
 * time.
 */
package com.alnemex.android.wallet.kns

/**
 * Signed evidence that a provider did not accept a store attempt.
 */
data class WalletKnsImageProviderNotAcceptedProof(
    val audience: String,
    val authorizationId: String,
    val checkedAtMillis: Long,
    val descriptorSha256: String,
    val providerIdempotencyId: String,
    val providerKeyId: String,
    val providerOrigin: String,
    val result: String,
    val version: Int,
    val signatureHex: String
) {
    /**
     * Keys are given in ascending name order, and signatureHex is left out because it signs this
     * text. signingMessage and wireJson both build on this output, so renaming, adding or
     * reordering a key changes the bytes the signature covers.
     */
    fun canonicalJson(): String = providerCanonicalObject(listOf(
        "audience" to ProviderCanonicalValue.Text(audience),
        "authorization_id" to ProviderCanonicalValue.Text(authorizationId),
        "checked_at_millis" to ProviderCanonicalValue.Integer(checkedAtMillis),
        "descriptor_sha256" to ProviderCanonicalValue.Text(descriptorSha256),
        "provider_idempotency_id" to ProviderCanonicalValue.Text(providerIdempotencyId),
        "provider_key_id" to ProviderCanonicalValue.Text(providerKeyId),
        "provider_origin" to ProviderCanonicalValue.Text(providerOrigin),
        "result" to ProviderCanonicalValue.Text(result),
        "version" to ProviderCanonicalValue.Integer(version.toLong())
    ))
    /**
     * The fixed first line separates this message from other signed provider messages, so a
     * signature made for another proof kind cannot verify here.
     */
    fun signingMessage(): String = "ALNEMEX_KNS_IMAGE_PROVIDER_NOT_ACCEPTED_V1\n${canonicalJson()}"
    fun wireJson(): String = providerSignedWireJson(canonicalJson(), signatureHex)
    /**
     * Keeps payload and signature out of logs and debug output.
     */
    override fun toString(): String = "WalletKnsImageProviderNotAcceptedProof(payload=[redacted], signature=[redacted])"

    companion object {
        const val NotAcceptedResult = "not_accepted"

        internal fun verifyJournalProofFields(
            proof: WalletKnsImageProviderNotAcceptedProof,
            authorization: WalletKnsMediaAuthorization,
            journalRecord: WalletKnsMediaUploadJournalRecord,
            endpoint: WalletKnsImageProviderEndpoint,
            trustSet: WalletKnsImageProviderTrustSet,
            signatureVerifier: WalletKnsImageProviderSignatureVerifier,
            observedAtMillis: Long,
        ): WalletKnsVerifiedNotAcceptedFields {
            // Cheap structural checks run before any lookup or signature work: exact version,
            // audience and result, canonical UUIDs, a 64-character lowercase hex descriptor hash
            // and a well-formed key id.
            if (proof.version != 1 || proof.audience != "alnemex-wallet-v2-kns-image-provider" ||
                proof.result != NotAcceptedResult ||
                !isCanonicalProviderUuid(proof.authorizationId) ||
                !isCanonicalProviderUuid(proof.providerIdempotencyId) ||
                !isLowerMediaHex(proof.descriptorSha256, 64) ||
                !isProviderKeyId(proof.providerKeyId)
            ) {
                providerFail(WalletKnsImageProviderFailureCode.InvalidPayload)
            }
            validateProviderSignatureHex(proof.signatureHex)
            if (proof.providerOrigin != endpoint.origin) providerFail(WalletKnsImageProviderFailureCode.OriginMismatch)

            // The descriptor is checked on its own before its hash and fields are compared, so
            // that a malformed descriptor is reported as a journal mismatch.
            val descriptor = journalRecord.descriptor
            try {
                descriptor.validateStatic()
            } catch (e: WalletKnsMediaException) {
                providerFail(WalletKnsImageProviderFailureCode.JournalMismatch)
            }
            // The proof only resolves a record in UnknownOutcome state. Every descriptor and
            // authorization value copied into the record must still equal its source, and the
            // record must name the same idempotency id and origin as the proof.
            val proofBindsJournal = journalRecord.status.state == WalletKnsMediaUploadJournalState.UnknownOutcome &&
                journalRecord.descriptorSha256 == descriptor.descriptorSha256() &&
                journalRecord.descriptorCreatedAtMillis == descriptor.createdAtMillis &&
                journalRecord.descriptorExpiresAtMillis == descriptor.expiresAtMillis &&
                journalRecord.requestId == descriptor.requestId &&
                journalRecord.mediaSha256 == descriptor.mediaSha256 &&
                journalRecord.width == descriptor.width &&
                journalRecord.height == descriptor.height &&
                journalRecord.byteCount == descriptor.byteCount &&
                journalRecord.ownerRoute == descriptor.ownerRoute &&
                journalRecord.identitySequence == descriptor.identitySequence &&
                journalRecord.authorizationId == authorization.authorizationId &&
                journalRecord.authorizedAtMillis == authorization.authorizedAtMillis &&
                journalRecord.authorizationExpiresAtMillis == authorization.expiresAtMillis &&
                journalRecord.providerIdempotencyId == proof.providerIdempotencyId &&
                journalRecord.providerOrigin == proof.providerOrigin
            if (!proofBindsJournal) providerFail(WalletKnsImageProviderFailureCode.JournalMismatch)
            // The authorization must be valid for this descriptor before the proof's own ids are
            // compared with it.
            try {
                authorization.validateStatic(descriptor)
            } catch (e: WalletKnsMediaException) {
                providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
            }
            if (proof.authorizationId != authorization.authorizationId) {
                providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
            }
            if (proof.descriptorSha256 != descriptor.descriptorSha256()) {
                providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
            }
            // Example: authorized at 1000, status updated at 1500, observed at 2000. A
            // checkedAtMillis of 1499 or 2001 fails, and 1500 through 2000 passes.
            if (proof.checkedAtMillis < authorization.authorizedAtMillis ||
                proof.checkedAtMillis < journalRecord.status.updatedAtMillis ||
                proof.checkedAtMillis > observedAtMillis
            ) {
                providerFail(WalletKnsImageProviderFailureCode.TimestampMismatch)
            }
            // The signature is checked last, against the key the trust set returns for the proof's
            // key id, over the prefixed signing message.
            verifyProviderSignature(
                trustSet.requirePin(proof.providerKeyId),
                proof.signingMessage(),
                proof.signatureHex,
                signatureVerifier,
            )
            // Only identifying fields and the check time are returned. The descriptor hash is left
            // out because it was already matched against the descriptor.
            return WalletKnsVerifiedNotAcceptedFields(
                authorizationId = proof.authorizationId,
                providerIdempotencyId = proof.providerIdempotencyId,
                providerKeyId = proof.providerKeyId,
                providerOrigin = proof.providerOrigin,
                checkedAtMillis = proof.checkedAtMillis,
            )
        }
    }
}
