/*
 * Checks a provider's upload challenge against the media descriptor, the authorization, the
 * caller's idempotency id, the endpoint and a pinned provider key, and only then keeps the
 * challenge's identifiers in an opaque object. verify runs once, when the challenge arrives.
 * Later, requireUploadBindings checks the same inputs again, with freshness at a new observation
 * time, against the stored values. matches compares a provider receipt with those stored values.
 * Every rejection goes through providerFail, with a failure code that names which binding
 * disagreed.
 */
package com.alnemex.android.wallet.kns

/**
 * Opaque result of a provider challenge that passed verification.
 *
 * Only [verify] creates instances, so the type cannot be recomposed from
 * public fields.
 */
class WalletKnsVerifiedImageProviderChallenge private constructor(
    private val authorizationExpiresAtMillis: Long,
    private val authorizationAuthorizedAtMillis: Long,
    private val authorizationId: String,
    internal val challengeId: String,
    private val descriptorSha256: String,
    private val expiresAtMillis: Long,
    private val issuedAtMillis: Long,
    private val mediaSha256: String,
    private val providerIdempotencyId: String,
    internal val providerKeyId: String,
    internal val providerNonce: String,
    private val providerOrigin: String,
    private val requestId: String,
) {
    companion object {
        /** Verifies the challenge payload, its bindings, timestamps and provider signature. */
        fun verify(
            challenge: WalletKnsImageProviderChallenge,
            descriptor: WalletKnsMediaDescriptor,
            authorization: WalletKnsMediaAuthorization,
            providerIdempotencyId: String,
            endpoint: WalletKnsImageProviderEndpoint,
            trustSet: WalletKnsImageProviderTrustSet,
            observedAtMillis: Long,
            signatureVerifier: WalletKnsImageProviderSignatureVerifier
        ): WalletKnsVerifiedImageProviderChallenge {
            // Shape checks run before any comparison with local data, so a malformed field reports
            // InvalidPayload rather than a mismatch code. The four ids must be canonical UUIDs,
            // and the two hashes and the nonce must be exactly 64 lowercase hex characters.
            if (
                challenge.version != 1 ||
                challenge.audience != "alnemex-wallet-v2-kns-image-provider" ||
                !isCanonicalProviderUuid(challenge.authorizationId) ||
                !isCanonicalProviderUuid(challenge.challengeId) ||
                !isCanonicalProviderUuid(challenge.providerIdempotencyId) ||
                !isCanonicalProviderUuid(challenge.requestId) ||
                !challenge.descriptorSha256.isLowerMediaHex(64) ||
                !challenge.mediaSha256.isLowerMediaHex(64) ||
                !challenge.providerNonce.isLowerMediaHex(64) ||
                !isProviderKeyId(challenge.providerKeyId)
            ) {
                providerFail(WalletKnsImageProviderFailureCode.InvalidPayload)
            }
            // The signature's encoding is checked here, but the cryptographic check is left until
            // the end, after every cheaper binding check has passed.
            validateProviderSignatureHex(challenge.signatureHex)
            if (challenge.providerOrigin != endpoint.origin) {
                providerFail(WalletKnsImageProviderFailureCode.OriginMismatch)
            }
            // The caller's id must itself be canonical, so two equal strings that are not
            // canonical UUIDs still fail here.
            if (
                !isCanonicalProviderUuid(providerIdempotencyId) ||
                challenge.providerIdempotencyId != providerIdempotencyId
            ) {
                providerFail(WalletKnsImageProviderFailureCode.IdempotencyMismatch)
            }
            // Only a WalletKnsMediaException from the descriptor is turned into
            // DescriptorMismatch, so callers see provider failure codes rather than media errors.
            try {
                descriptor.validateStatic()
            } catch (e: WalletKnsMediaException) {
                providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
            }
            if (
                challenge.descriptorSha256 != descriptor.descriptorSha256() ||
                challenge.mediaSha256 != descriptor.mediaSha256 ||
                challenge.requestId != descriptor.requestId
            ) {
                providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
            }
            // The authorization is validated against this descriptor, and a failure becomes
            // AuthorizationMismatch.
            try {
                authorization.validateStatic(descriptor)
            } catch (e: WalletKnsMediaException) {
                providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
            }
            // Both the id and the expiry must match, so this check already proves the expiry that
            // the constructor later copies from the challenge.
            if (
                challenge.authorizationId != authorization.authorizationId ||
                challenge.authorizationExpiresAtMillis != authorization.expiresAtMillis
            ) providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
            // The challenge may live at most one minute. Issued at 1_000_000 and expiring at
            // 1_060_000 passes; expiring at 1_060_001 fails.
            val ttlWithinBound =
                challenge.expiresAtMillis - challenge.issuedAtMillis <= 60_000L
            // The challenge window must lie inside the authorization window, and the observation
            // time must fall in the half-open range from issued to expires. With an authorization
            // from 0 to 100_000, a challenge issued at 90_000 and expiring at 100_000 passes. The
            // same challenge expiring at 100_001 fails, although its lifetime is still under a
            // minute.
            if (
                challenge.issuedAtMillis < authorization.authorizedAtMillis ||
                challenge.issuedAtMillis >= authorization.expiresAtMillis ||
                challenge.expiresAtMillis <= challenge.issuedAtMillis ||
                challenge.expiresAtMillis > authorization.expiresAtMillis ||
                !ttlWithinBound ||
                observedAtMillis < challenge.issuedAtMillis ||
                observedAtMillis >= challenge.expiresAtMillis
            ) providerFail(WalletKnsImageProviderFailureCode.TimestampMismatch)
            // The key is chosen by the challenge's own key id from the trust set. The signature
            // then covers the challenge's signing message with that key.
            val signingKey = trustSet.requirePin(challenge.providerKeyId)
            verifyProviderSignature(
                signingKey,
                challenge.signingMessage(),
                challenge.signatureHex,
                signatureVerifier
            )
            // The authorized time comes from the authorization argument and is stored so that
            // requireUploadBindings can later insist on the same authorization.
            return WalletKnsVerifiedImageProviderChallenge(
                challenge.authorizationExpiresAtMillis,
                authorization.authorizedAtMillis,
                challenge.authorizationId,
                challenge.challengeId,
                challenge.descriptorSha256,
                challenge.expiresAtMillis,
                challenge.issuedAtMillis,
                challenge.mediaSha256,
                challenge.providerIdempotencyId,
                challenge.providerKeyId,
                challenge.providerNonce,
                challenge.providerOrigin,
                challenge.requestId
            )
        }
    }

    /**
     * Runs just before upload with a fresh observedAtMillis. It does not check the signature
     * again; it relies on this instance having come from verify. Unlike verify, it calls the
     * freshness validators and also compares authorizedAtMillis. It returns normally only when
     * every binding still holds.
     */
    internal fun requireUploadBindings(
        descriptor: WalletKnsMediaDescriptor,
        authorization: WalletKnsMediaAuthorization,
        providerIdempotencyId: String,
        endpoint: WalletKnsImageProviderEndpoint,
        observedAtMillis: Long
    ) {
        try {
            descriptor.validateFreshness(observedAtMillis)
        } catch (e: WalletKnsMediaException) {
            providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
        }
        try {
            authorization.validateFreshness(descriptor, observedAtMillis)
        } catch (e: WalletKnsMediaException) {
            providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
        }
        if (
            descriptor.descriptorSha256() != descriptorSha256 ||
            descriptor.mediaSha256 != mediaSha256 ||
            descriptor.requestId != requestId
        ) providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
        if (
            authorization.authorizationId != authorizationId ||
            authorization.authorizedAtMillis != authorizationAuthorizedAtMillis ||
            authorization.expiresAtMillis != authorizationExpiresAtMillis
        ) providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
        if (
            !isCanonicalProviderUuid(providerIdempotencyId) ||
            providerIdempotencyId != this.providerIdempotencyId
        ) providerFail(WalletKnsImageProviderFailureCode.IdempotencyMismatch)
        if (endpoint.origin != providerOrigin) providerFail(WalletKnsImageProviderFailureCode.OriginMismatch)
        // The upper bound is exclusive: an observation exactly at expiresAtMillis fails.
        if (
            observedAtMillis < issuedAtMillis ||
            observedAtMillis >= expiresAtMillis
        ) providerFail(WalletKnsImageProviderFailureCode.TimestampMismatch)
    }

    /**
     * Reports a mismatch as false instead of failing. The receipt's accepted time must fall inside
     * the challenge window, issued inclusive and expires exclusive, and every stored identifier it
     * carries must be equal.
     */
    internal fun matches(receipt: WalletKnsImageProviderReceipt): Boolean =
        receipt.authorizationExpiresAtMillis == authorizationExpiresAtMillis &&
            receipt.authorizationId == authorizationId &&
            receipt.challengeId == challengeId &&
            receipt.descriptorSha256 == descriptorSha256 &&
            receipt.acceptedAtMillis >= issuedAtMillis &&
            receipt.acceptedAtMillis < expiresAtMillis &&
            receipt.mediaSha256 == mediaSha256 &&
            receipt.providerIdempotencyId == providerIdempotencyId &&
            receipt.providerKeyId == providerKeyId &&
            receipt.providerOrigin == providerOrigin &&
            receipt.requestId == requestId

    /**
     * Hides every field, so logging or string templates cannot expose the nonce or the
     * identifiers.
     */
    override fun toString(): String =
        "WalletKnsVerifiedImageProviderChallenge(proof=[redacted], identifiers=[redacted])"
}
