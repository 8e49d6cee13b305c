/*
 * Checks an owner handoff envelope step by step and maps the first failed binding to a result.
 * verifyForContractTest does the work: it decodes the envelope, asks the online receipt boundary
 * about the receipt, then checks the sender, ciphertext hash, claim hash, decrypted bootstrap,
 * owner, invite id and time order, and returns an audit holding the failing binding id. verify
 * keeps only the result. verifyAfterDurableReceipt first checks the runtime gate and the wallet's
 * committed-receipt authorization, then reruns the full checks against a boundary built from the
 * envelope's own receipt.
 */
package com.alnemex.android.protocol

import com.alnemex.android.growth.DirectInviteRecoveryV3CompletionHashes
import com.alnemex.android.growth.DirectInviteRecoveryV3ReceiptCommittedPermit
import com.alnemex.android.growth.DirectInviteRecoveryV3RuntimeGateProvider
import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal object DirectInviteOwnerHandoffVerifier {
    fun verify(
        envelopeBody: ByteArray,
        transportSenderAddress: String,
        onlineReceiptBoundary: DirectInviteOnlineReceiptVerificationBoundary,
        verifier: DirectInviteRawUtf8Verifier,
        ownerWalletSnapshot: DirectInviteOwnerWalletSnapshot,
    ): DirectInviteOwnerHandoffVerificationResult =
        verifyForContractTest(
            envelopeBody,
            transportSenderAddress,
            onlineReceiptBoundary,
            verifier,
            ownerWalletSnapshot,
        ).result

    /**
     * Rejects the envelope before any decoding when the runtime gate does not allow claims.
     */
    internal fun verifyAfterDurableReceipt(
        envelopeBody: ByteArray,
        transportSenderAddress: String,
        verifier: DirectInviteRawUtf8Verifier,
        expectedHandle: ActiveWalletGuardHandle,
        permit: DirectInviteRecoveryV3ReceiptCommittedPermit,
        ownerWalletSnapshot: DirectInviteOwnerWalletSnapshot,
    ): DirectInviteOwnerHandoffVerificationResult {
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteOwnerHandoffVerificationResult.SecurityTerminal
        }
        // This decode only supplies the claim and receipt for the authorization check;
        // verifyForContractTest decodes the same bytes again through the audit variant.
        val envelope =
            DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(envelopeBody, verifier)
                ?: return DirectInviteOwnerHandoffVerificationResult.SecurityTerminal
        val signedClaim = envelope.handoff.signedClaim
        // The receipt binding hash covers the receipt's canonical JSON as UTF-8, while the owner
        // handoff hash covers the raw envelope bytes, so the snapshot checks both what was claimed
        // and the exact bytes received.
        if (
            transportSenderAddress != signedClaim.claimantAddress ||
            !ownerWalletSnapshot.authorizesCommittedReceipt(
                expectedHandle = expectedHandle,
                permit = permit,
                claimantAddress = signedClaim.claimantAddress,
                slug = signedClaim.slug,
                receiptBindingHash =
                    DirectInviteRecoveryV3CompletionHashes.sha256(
                        envelope.handoff.receipt.canonicalJson().toByteArray(Charsets.UTF_8),
                    ),
                ciphertextSha256 = signedClaim.bootstrapCiphertextHash,
                ownerHandoffSha256 =
                    DirectInviteRecoveryV3CompletionHashes.sha256(envelopeBody),
            )
        ) {
            return DirectInviteOwnerHandoffVerificationResult.SecurityTerminal
        }
        // The gate may have closed while authorization was checked.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteOwnerHandoffVerificationResult.SecurityTerminal
        }
        // The boundary is built from the envelope's own slug and receipt, so no online call is
        // made here; authorization has already been checked against the committed permit.
        return verifyForContractTest(
            envelopeBody,
            transportSenderAddress,
            DirectInviteOnlineReceiptVerificationBoundary
                .acceptingExactReceiptForContractTest(
                    signedClaim.slug,
                    envelope.handoff.receipt,
                ),
            verifier,
            ownerWalletSnapshot,
        ).result
    }

    internal fun verifyForContractTest(
        envelopeBody: ByteArray,
        transportSenderAddress: String,
        onlineReceiptBoundary: DirectInviteOnlineReceiptVerificationBoundary,
        verifier: DirectInviteRawUtf8Verifier,
        ownerWalletSnapshot: DirectInviteOwnerWalletSnapshot,
    ): DirectInviteOwnerHandoffVerificationAudit {
        val initialEnvelope =
            DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelopeAudit(
                envelopeBody,
                verifier,
            )
        // A decode failure carries the codec's own binding id, which may be null.
        val envelope = initialEnvelope.value ?: return terminal(initialEnvelope.failureBindingId)
        val signedClaim = envelope.handoff.signedClaim
        // The receipt is checked before the sender, so a boundary that throws yields a retry even
        // when the sender would also mismatch.
        when (
            verifyDecision(
                onlineReceiptBoundary,
                signedClaim.slug,
                envelope.handoff.receipt,
            )
        ) {
            DirectInviteOnlineReceiptBoundaryDecision.Retryable ->
                return DirectInviteOwnerHandoffVerificationAudit(
                    DirectInviteOwnerHandoffVerificationResult
                        .RetryableOnlineVerification,
                    "BIND_ONLINE_RECEIPT",
                )
            DirectInviteOnlineReceiptBoundaryDecision.Invalid ->
                return terminal("BIND_ONLINE_RECEIPT")
            DirectInviteOnlineReceiptBoundaryDecision.Valid -> Unit
        }
        // The transport sender must be the address that signed the claim.
        if (transportSenderAddress != signedClaim.claimantAddress) {
            return terminal("BIND_TRANSPORT_SENDER")
        }
        // A ciphertext that cannot be decoded is reported under the same binding id as a hash
        // mismatch.
        val ciphertext =
            DirectInviteBootstrapCodec.decodeBootstrapCiphertext(
                envelope.handoff.bootstrapCiphertextBase64Url,
            ) ?: return terminal("BIND_CIPHERTEXT_HASH")
        if (
            DirectInviteCodec.sha256Hex(ciphertext) != signedClaim.bootstrapCiphertextHash
        ) {
            return terminal("BIND_CIPHERTEXT_HASH")
        }
        // The receipt's claimHash must equal the SHA-256 hex of the claim's canonical JSON, which
        // ties the receipt to this exact claim.
        if (
            DirectInviteCodec.sha256Hex(
                signedClaim.canonicalJson().toByteArray(Charsets.UTF_8),
            ) != envelope.handoff.receipt.claimHash
        ) {
            return terminal("BIND_RECEIPT_CLAIM")
        }
        // Decryption failures and empty or oversized plaintexts end without a binding id.
        val bootstrapBytes = runCatching { ownerWalletSnapshot.decrypt(ciphertext) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() && it.size <= 8192 }
            ?: return terminal(null)
        // The bootstrap is only decoded after the ciphertext hash, claim hash and size checks have
        // passed, and at most 8192 bytes reach the codec.
        val decodedBootstrap =
            DirectInviteBootstrapCodec.decodeContactBootstrapAudit(
                bootstrapBytes,
                verifier,
            )
        val bootstrap = decodedBootstrap.value ?: return terminal(decodedBootstrap.failureBindingId)
        // The decrypted bootstrap must name the same claimant address and public key as the signed
        // claim.
        if (
            bootstrap.claimantAddress != signedClaim.claimantAddress ||
            bootstrap.claimantPublicKey != signedClaim.claimantPublicKey
        ) {
            return terminal("BIND_BOOTSTRAP_CLAIMANT")
        }
        // The capability is derived from the bootstrap's signed create; when it cannot be derived,
        // the check ends with BIND_CAPABILITY_HASH.
        val capability =
            DirectInviteCodec.capabilityFromVerifiedCreate(bootstrap.signedCreate)
                ?: return terminal("BIND_CAPABILITY_HASH")
        if (ownerWalletSnapshot.localOwnerAddress != bootstrap.signedCreate.ownerAddress) {
            return terminal("BIND_LOCAL_OWNER")
        }
        if (bootstrap.signedCreate.inviteId != signedClaim.inviteId) {
            return terminal("BIND_INVITE_ID")
        }
        // Bounds are inclusive: with the invite created at 100, the claim created at 150, the
        // receipt claimed at 200 and expiry at 300, the check passes; a receipt claimed at 301, or
        // a claim created at 99, fails.
        if (
            !(
                bootstrap.signedCreate.createdAtMillis <= signedClaim.createdAtMillis &&
                    signedClaim.createdAtMillis <= envelope.handoff.receipt.claimedAtMillis &&
                    envelope.handoff.receipt.claimedAtMillis <= bootstrap.signedCreate.expiresAtMillis
                )
        ) {
            return terminal("BIND_CLAIM_TIME")
        }
        // Success carries no binding id.
        return DirectInviteOwnerHandoffVerificationAudit(
            DirectInviteOwnerHandoffVerificationResult.Verified(
                bootstrap,
                capability,
                signedClaim,
                envelope.handoff.receipt,
            ),
            null,
        )
    }

    /**
     * Every rejection goes through here, so the audit's binding id is the only thing that tells
     * one terminal failure from another.
     */
    private fun terminal(bindingId: String?): DirectInviteOwnerHandoffVerificationAudit =
        DirectInviteOwnerHandoffVerificationAudit(
            DirectInviteOwnerHandoffVerificationResult.SecurityTerminal,
            bindingId,
        )

    /**
     * Maps the boundary's answer to three cases: true is Valid, false is Invalid, and any
     * Exception is Retryable; a Throwable that is not an Exception propagates.
     */
    private fun verifyDecision(
        boundary: DirectInviteOnlineReceiptVerificationBoundary,
        slug: String,
        receipt: DirectInviteClaimReceiptV1,
    ): DirectInviteOnlineReceiptBoundaryDecision =
        try {
            if (boundary.verifyExactReceipt(slug, receipt)) {
                DirectInviteOnlineReceiptBoundaryDecision.Valid
            } else {
                DirectInviteOnlineReceiptBoundaryDecision.Invalid
            }
        } catch (error: Exception) {
            DirectInviteOnlineReceiptBoundaryDecision.Retryable
        }
}
