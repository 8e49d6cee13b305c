/*
 * Binds a verified uploaded-image reference to a signed commit and reveal transaction pair for a
 * profile-field update. issue accepts only the issuer object itself. It checks that the draft, the
 * signing result and the media reference agree, then computes a reservation fingerprint over all
 * the bound values. hasValidProvenance later repeats the stored-field checks and recomputes the
 * fingerprint. An instance counts as valid only if it carries the issuer seal and still agrees
 * with its own fingerprint.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * The constructor is private, so issue is the only way to build an instance. Every field is a val,
 * fixed at issuance.
 */
class WalletKnsVerifiedMediaChainPreparation private constructor(
    val uploadJournalHandle: String,
    internal val verifiedMediaReference: WalletKnsVerifiedMediaReference,
    val ownerRoute: WalletAddressRoute,
    val identitySequence: Long,
    val assetId: String,
    val profileFieldKey: KnsProfileFieldKey,
    val immutableMediaUrl: String,
    val chainIntentSha256: String,
    val expectedCommitTransactionId: String,
    val expectedRevealTransactionId: String,
    internal val signedCommit: NativeSignedContextualMessageTransaction,
    internal val signedReveal: NativeSignedContextualMessageTransaction,
    val reservationFingerprint: String,
    private val issuanceSeal: Any
) {
    companion object {
        fun issue(
            issuer: Any,
            uploadJournalHandle: String,
            draft: WalletKnsOperationDraft,
            signed: WalletKnsCommitRevealSigningResult
        ): WalletKnsVerifiedMediaChainPreparation {
            // The issuer is compared by reference (!==), so only the exact issuer object passes;
            // an equal but different object fails.
            if (
                issuer !== WalletKnsVerifiedMediaChainPreparationIssuer ||
                !isCanonicalMediaChainUuid(uploadJournalHandle)
            ) fail(WalletKnsOperationFailure.InvalidIntent)
            // A missing draft field fails with InvalidIntent, whereas the later disagreements fail
            // with TransactionMismatch.
            val reference = draft.verifiedMediaReference
                ?: fail(WalletKnsOperationFailure.InvalidIntent)
            val fieldKey = draft.profileFieldKey
                ?: fail(WalletKnsOperationFailure.InvalidIntent)
            val immutableMediaUrl = draft.publicValue
                ?: fail(WalletKnsOperationFailure.InvalidIntent)
            val intentSha = draft.intent.intentSha256()
            // Transaction ids must be present and exactly 64 lowercase hex characters. A null,
            // short or uppercase id fails with TransactionMismatch.
            val commitId = signed.signedCommit.transactionIdHex
                ?.takeIf { it.isLowerMediaHex(64) }
                ?: fail(WalletKnsOperationFailure.TransactionMismatch)
            val revealId = signed.signedReveal.transactionIdHex
                ?.takeIf { it.isLowerMediaHex(64) }
                ?: fail(WalletKnsOperationFailure.TransactionMismatch)
            // The operation must be ProfileFieldUpdate with a CommunicationIdentity owner. The
            // signing result must carry the draft's intent hash, route and identity sequence. The
            // commit must disallow orphans while the reveal must allow them. Both transactions
            // need non-blank hex and model JSON. The media reference must match the owner,
            // sequence, asset, field key and URL.
            if (
                !signed.hasAcceptedLocalAttestation() ||
                draft.intent.operation != WalletKnsOperation.ProfileFieldUpdate ||
                draft.ownerSelection != WalletKnsOwnerSelection.CommunicationIdentity ||
                signed.intentSha256 != intentSha ||
                signed.route != draft.intent.ownerRoute ||
                signed.identitySequence != draft.intent.identitySequence ||
                signed.signedCommit.allowOrphan ||
                !signed.signedReveal.allowOrphan ||
                signed.signedCommit.transactionHex.isBlank() ||
                signed.signedCommit.transactionModelJson.isBlank() ||
                signed.signedReveal.transactionHex.isBlank() ||
                signed.signedReveal.transactionModelJson.isBlank() ||
                !reference.matchesProfileFieldUpdate(
                    ownerRoute = draft.intent.ownerRoute,
                    identitySequence = draft.intent.identitySequence,
                    assetId = draft.intent.domainOrAsset,
                    fieldKey = fieldKey,
                    imageUrl = immutableMediaUrl
                )
            ) fail(WalletKnsOperationFailure.TransactionMismatch)
            // hasValidProvenance recomputes this fingerprint from the same twelve inputs, so any
            // change to this argument list must be made there too.
            val fingerprint = mediaChainReservationFingerprint(
                uploadJournalHandle = uploadJournalHandle,
                mediaReferenceSha256 = reference.referenceSha256,
                descriptorSha256 = reference.descriptorSha256,
                providerProofSha256 = reference.providerProofSha256,
                ownerRoute = draft.intent.ownerRoute,
                identitySequence = draft.intent.identitySequence,
                assetId = draft.intent.domainOrAsset,
                profileFieldKey = fieldKey,
                immutableMediaUrl = immutableMediaUrl,
                chainIntentSha256 = intentSha,
                expectedCommitTransactionId = commitId,
                expectedRevealTransactionId = revealId
            )
            // Here issuer has already been shown to be the issuer object, so the seal stores that
            // object.
            return WalletKnsVerifiedMediaChainPreparation(
                uploadJournalHandle = uploadJournalHandle,
                verifiedMediaReference = reference,
                ownerRoute = draft.intent.ownerRoute,
                identitySequence = draft.intent.identitySequence,
                assetId = draft.intent.domainOrAsset,
                profileFieldKey = fieldKey,
                immutableMediaUrl = immutableMediaUrl,
                chainIntentSha256 = intentSha,
                expectedCommitTransactionId = commitId,
                expectedRevealTransactionId = revealId,
                signedCommit = signed.signedCommit,
                signedReveal = signed.signedReveal,
                reservationFingerprint = fingerprint,
                issuanceSeal = issuer
            )
        }
    }

    /**
     * Returns false instead of failing. It checks the stored hashes' format, that each signed
     * transaction still reports its expected id, and the orphan and blank rules. It also checks
     * the reference match and a freshly computed fingerprint. The attestation and the signing
     * result's intent, route and sequence are not stored, so they are checked only in issue.
     */
    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsVerifiedMediaChainPreparationIssuer &&
            isCanonicalMediaChainUuid(uploadJournalHandle) &&
            chainIntentSha256.isLowerMediaHex(64) &&
            expectedCommitTransactionId.isLowerMediaHex(64) &&
            expectedRevealTransactionId.isLowerMediaHex(64) &&
            reservationFingerprint.isLowerMediaHex(64) &&
            !signedCommit.allowOrphan &&
            signedReveal.allowOrphan &&
            signedCommit.transactionIdHex == expectedCommitTransactionId &&
            signedReveal.transactionIdHex == expectedRevealTransactionId &&
            signedCommit.transactionHex.isNotBlank() &&
            signedCommit.transactionModelJson.isNotBlank() &&
            signedReveal.transactionHex.isNotBlank() &&
            signedReveal.transactionModelJson.isNotBlank() &&
            verifiedMediaReference.matchesProfileFieldUpdate(
                ownerRoute = ownerRoute,
                identitySequence = identitySequence,
                assetId = assetId,
                fieldKey = profileFieldKey,
                imageUrl = immutableMediaUrl
            ) &&
            reservationFingerprint == mediaChainReservationFingerprint(
                uploadJournalHandle = uploadJournalHandle,
                mediaReferenceSha256 = verifiedMediaReference.referenceSha256,
                descriptorSha256 = verifiedMediaReference.descriptorSha256,
                providerProofSha256 = verifiedMediaReference.providerProofSha256,
                ownerRoute = ownerRoute,
                identitySequence = identitySequence,
                assetId = assetId,
                profileFieldKey = profileFieldKey,
                immutableMediaUrl = immutableMediaUrl,
                chainIntentSha256 = chainIntentSha256,
                expectedCommitTransactionId = expectedCommitTransactionId,
                expectedRevealTransactionId = expectedRevealTransactionId
            )

    /**
     * Hides all values, including the signed transactions and the journal handle.
     */
    override fun toString(): String =
        "WalletKnsVerifiedMediaChainPreparation(value=[redacted])"
}
