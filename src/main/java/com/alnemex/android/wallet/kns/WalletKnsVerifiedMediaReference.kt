/*
 * Turns a signed image-provider receipt into a verified media reference, then re-checks that
 * reference before it is applied to a profile field. verifyReceiptFields checks the receipt's
 * format, origin, idempotency id, descriptor, authorization, time window, optional challenge and
 * signature. It then derives a proof hash and a reference hash and pairs the new reference with an
 * upload response. The private constructor and the seal mean that only verifyReceiptFields builds
 * references that matchesProfileFieldUpdate accepts. Because the reference hash is recomputed on
 * each match, a reference matches only the exact owner, sequence, asset, field and URL it was
 * issued for.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * The constructor is private, so instances come only from verifyReceiptFields; the seal is
 * compared by identity, not equality.
 */
class WalletKnsVerifiedMediaReference private constructor(
    private val descriptor: WalletKnsMediaDescriptor,
    val providerProofSha256: String,
    val providerIdempotencyId: String,
    val providerKeyId: String,
    val providerOrigin: String,
    val receiptId: String,
    val acceptedAtMillis: Long,
    val imageUrl: String,
    val referenceSha256: String,
    private val issuanceSeal: Any
) {
    /**
     * These accessors read through the private descriptor, so they agree with the descriptor used
     * for the reference hash; descriptorSha256 is recomputed on every read.
     */
    val kind: WalletKnsMediaKind get() = descriptor.kind
    val fieldKey: KnsProfileFieldKey get() = descriptor.kind.profileFieldKey
    val assetId: String get() = descriptor.assetId
    val ownerAddress: String get() = descriptor.ownerRoute.address
    val ownerRoute: WalletAddressRoute get() = descriptor.ownerRoute
    val identitySequence: Long get() = descriptor.identitySequence
    val network: CoreNetwork get() = descriptor.ownerRoute.network
    val mediaSha256: String get() = descriptor.mediaSha256
    val descriptorSha256: String get() = descriptor.descriptorSha256()

    /**
     * Returns false rather than throwing on any mismatch, including a descriptor that now fails
     * static validation; the URL limit counts code points, so an emoji stored as two chars counts
     * once against fieldKey.maxLength.
     */
    internal fun matchesProfileFieldUpdate(
        ownerRoute: WalletAddressRoute,
        identitySequence: Long,
        assetId: String,
        fieldKey: KnsProfileFieldKey,
        imageUrl: String
    ): Boolean {
        try {
            descriptor.validateStatic()
        } catch (e: WalletKnsMediaException) {
            return false
        }
        // Uses the same newline-joined layout as verifyReceiptFields; if either copy changes,
        // every issued reference fails this comparison.
        val expectedReference = Hashing.sha256Hex(
            "ALNEMEX_KNS_IMAGE_REFERENCE_V1" + "\n" +
                descriptor.descriptorSha256() + "\n" +
                providerProofSha256 + "\n" +
                this.imageUrl
        )
        // Only references built by verifyReceiptFields carry the issuance seal.
        return issuanceSeal === WalletKnsVerifiedMediaReferenceIssuanceSeal &&
            isLowerMediaHex(providerProofSha256, 64) &&
            isCanonicalProviderUuid(providerIdempotencyId) &&
            isCanonicalProviderUuid(receiptId) &&
            isProviderKeyId(providerKeyId) &&
            providerOrigin.isNotEmpty() &&
            acceptedAtMillis > 0 &&
            descriptor.ownerRoute == ownerRoute &&
            descriptor.identitySequence == identitySequence &&
            descriptor.assetId == assetId &&
            descriptor.kind.profileFieldKey == fieldKey &&
            this.imageUrl == imageUrl &&
            this.imageUrl.codePointCount(0, this.imageUrl.length) <= fieldKey.maxLength &&
            referenceSha256 == expectedReference
    }

    /**
     * Redacts every field so that hashes, ids and the URL stay out of logs and string templates.
     */
    override fun toString(): String = "WalletKnsVerifiedMediaReference(reference=[redacted], identifiers=[redacted])"

    companion object {
        /**
         * Checks run in a fixed order with the signature last, so the first failing check sets the
         * reported failure code.
         */
        internal fun verifyReceiptFields(
            receipt: WalletKnsImageProviderReceipt,
            descriptor: WalletKnsMediaDescriptor,
            authorization: WalletKnsMediaAuthorization,
            providerIdempotencyId: String,
            endpoint: WalletKnsImageProviderEndpoint,
            trustSet: WalletKnsImageProviderTrustSet,
            observedAtMillis: Long,
            signatureVerifier: WalletKnsImageProviderSignatureVerifier,
            verifiedChallenge: WalletKnsVerifiedImageProviderChallenge? = null
        ): WalletKnsVerifiedReceiptFields {
            // These are shape checks only: ids must be canonical UUIDs, and hashes and nonce must
            // be 64 lowercase hex chars; nothing is compared with the descriptor yet.
            if (
                receipt.version != 1 ||
                receipt.audience != "alnemex-wallet-v2-kns-image-provider" ||
                !isCanonicalProviderUuid(receipt.authorizationId) ||
                !isCanonicalProviderUuid(receipt.challengeId) ||
                !isCanonicalProviderUuid(receipt.providerIdempotencyId) ||
                !isCanonicalProviderUuid(receipt.receiptId) ||
                !isCanonicalProviderUuid(receipt.requestId) ||
                !isLowerMediaHex(receipt.descriptorSha256, 64) ||
                !isLowerMediaHex(receipt.mediaSha256, 64) ||
                !isLowerMediaHex(receipt.nonce, 64) ||
                !isProviderKeyId(receipt.providerKeyId)
            ) providerFail(WalletKnsImageProviderFailureCode.InvalidPayload)
            // Only the signature's text form is checked here; cryptographic verification waits
            // until every field agrees.
            validateProviderSignatureHex(receipt.signatureHex)
            if (receipt.providerOrigin != endpoint.origin) providerFail(WalletKnsImageProviderFailureCode.OriginMismatch)
            // The caller's id is format-checked too, so a malformed id is reported as a mismatch
            // even when the receipt carries the same malformed value.
            if (!isCanonicalProviderUuid(providerIdempotencyId) || receipt.providerIdempotencyId != providerIdempotencyId) {
                providerFail(WalletKnsImageProviderFailureCode.IdempotencyMismatch)
            }
            // A descriptor that fails its own static checks is reported with the same
            // DescriptorMismatch code as a field disagreement.
            try {
                descriptor.validateStatic()
            } catch (e: WalletKnsMediaException) {
                providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
            }
            // Every signed field that describes the media must equal the descriptor, including a
            // descriptor hash recomputed here.
            if (
                receipt.descriptorSha256 != descriptor.descriptorSha256() ||
                receipt.mediaSha256 != descriptor.mediaSha256 ||
                receipt.ownerAddress != descriptor.ownerRoute.address ||
                receipt.assetId != descriptor.assetId ||
                receipt.requestId != descriptor.requestId ||
                receipt.kind != descriptor.kind ||
                receipt.network != descriptor.ownerRoute.network ||
                receipt.nonce != descriptor.nonce
            ) providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
            // An authorization that fails static checks against this descriptor is reported as
            // AuthorizationMismatch, as is a differing id or expiry.
            try {
                authorization.validateStatic(descriptor)
            } catch (e: WalletKnsMediaException) {
                providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
            }
            if (
                receipt.authorizationId != authorization.authorizationId ||
                receipt.authorizationExpiresAtMillis != authorization.expiresAtMillis
            ) providerFail(WalletKnsImageProviderFailureCode.AuthorizationMismatch)
            // Acceptance must fall in [authorizedAt, expiresAt) and not after observation: with
            // 1000, 2000 and observed 1600, accepted 1500 passes, accepted 2000 fails, and
            // observed 1400 fails.
            if (
                receipt.acceptedAtMillis < authorization.authorizedAtMillis ||
                receipt.acceptedAtMillis >= authorization.expiresAtMillis ||
                observedAtMillis < receipt.acceptedAtMillis
            ) providerFail(WalletKnsImageProviderFailureCode.TimestampMismatch)
            // The challenge is optional; with null, no challenge binding is checked.
            if (verifiedChallenge != null && !verifiedChallenge.matches(receipt)) {
                providerFail(WalletKnsImageProviderFailureCode.ChallengeMismatch)
            }

            // The key is pinned by the receipt's key id, and the receipt's own signing message is
            // verified against it.
            verifyProviderSignature(
                trustSet.requirePin(receipt.providerKeyId),
                receipt.signingMessage(),
                receipt.signatureHex,
                signatureVerifier
            )
            // Binds the signed message to its exact signature, so the proof changes if either one
            // changes.
            val providerProofSha256 = Hashing.sha256Hex(receipt.signingMessage() + "\n" + receipt.signatureHex)
            // Built from receipt values, which now equal the descriptor and authorization, plus
            // the derived proof hash.
            val response = WalletKnsMediaUploadResponse(
                descriptorSha256 = receipt.descriptorSha256,
                mediaSha256 = receipt.mediaSha256,
                ownerAddress = receipt.ownerAddress,
                assetId = receipt.assetId,
                requestId = receipt.requestId,
                kind = receipt.kind,
                network = receipt.network,
                nonce = receipt.nonce,
                authorizationId = receipt.authorizationId,
                authorizationExpiresAtMillis = receipt.authorizationExpiresAtMillis,
                acceptedAtMillis = receipt.acceptedAtMillis,
                receiptId = receipt.receiptId,
                providerProofSha256 = providerProofSha256,
                imageUrl = receipt.imageUrl
            )
            // Checks the URL against the descriptor, authorization, observation time and the
            // endpoint's immutable hosts; UnsafeUrl gets its own code, and any other media failure
            // becomes DescriptorMismatch.
            try {
                response.validatedUri(descriptor, authorization, observedAtMillis, endpoint.immutableMediaHosts)
            } catch (error: WalletKnsMediaException) {
                if (error.failure == WalletKnsMediaFailure.UnsafeUrl) {
                    providerFail(WalletKnsImageProviderFailureCode.UnsafeMediaUrl)
                }
                providerFail(WalletKnsImageProviderFailureCode.DescriptorMismatch)
            }
            // receipt.descriptorSha256 already equals descriptor.descriptorSha256(), so this value
            // matches the recomputation in matchesProfileFieldUpdate.
            val referenceSha256 = Hashing.sha256Hex(
                "ALNEMEX_KNS_IMAGE_REFERENCE_V1" + "\n" +
                    receipt.descriptorSha256 + "\n" +
                    providerProofSha256 + "\n" +
                    receipt.imageUrl
            )
            // Only this call attaches the seal that matchesProfileFieldUpdate requires.
            val verified = WalletKnsVerifiedMediaReference(
                descriptor = descriptor,
                providerProofSha256 = providerProofSha256,
                providerIdempotencyId = receipt.providerIdempotencyId,
                providerKeyId = receipt.providerKeyId,
                providerOrigin = receipt.providerOrigin,
                receiptId = receipt.receiptId,
                acceptedAtMillis = receipt.acceptedAtMillis,
                imageUrl = receipt.imageUrl,
                referenceSha256 = referenceSha256,
                issuanceSeal = WalletKnsVerifiedMediaReferenceIssuanceSeal
            )
            return WalletKnsVerifiedReceiptFields(verified, response)
        }
    }
}
