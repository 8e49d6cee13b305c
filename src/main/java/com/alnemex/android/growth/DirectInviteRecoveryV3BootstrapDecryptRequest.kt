/*
 * Builds and checks a request that lets one bootstrap ciphertext be decrypted only under the
 * committed permit it was made from. The companion create checks the ciphertext and permit against
 * the expected wallet guard handle and wallet identity. It then stores a field-by-field snapshot
 * of the permit as PermitPins together with a provenance marker. Later, matches re-derives pins
 * from a given permit, compares them with the snapshot and re-hashes the held ciphertext. Callers
 * read the bytes only through exactCiphertext, which hands out a fresh copy each time.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity

/**
 * Request-scoped capability for decrypting one bootstrap ciphertext.
 *
 * The request copies exact ciphertext bytes and a snapshot of the committed permit. It is immutable,
 * uses object identity for provenance checks, and exposes no mutable lifecycle state.
 */
internal class DirectInviteRecoveryV3BootstrapDecryptRequest private constructor(
    val expectedHandle: ActiveWalletGuardHandle,
    val walletIdentity: WalletGuardIdentity,
    val sourceRecordId: String,
    ciphertext: ByteArray,
    private val permitPins: PermitPins,
    private val provenance: Any,
) {
    /**
     * Copying at construction means later writes to the caller's array cannot change the bytes
     * that matches hashes or that exactCiphertext returns.
     */
    private val frozenCiphertext: ByteArray = ciphertext.copyOf()

    /**
     * Returns a new copy on each call, so a caller that zeroes or edits its result leaves the
     * frozen bytes and later calls unchanged.
     */
    fun exactCiphertext(): ByteArray = frozenCiphertext.copyOf()

    /**
     * Compares by reference with ===, not equals, so only an instance built with that exact object
     * as provenance passes. The constructor is private, and in the code shown create is the only
     * place that passes this object.
     */
    fun isFactoryProduced(): Boolean =
        provenance === DIRECT_INVITE_D6_BOOTSTRAP_DECRYPT_REQUEST_PROVENANCE

    /**
     * All three checks must hold: the provenance, equality of every pinned field through the data
     * class equals, and the held ciphertext still hashing to the pinned bootstrap hash. A permit
     * that differs in any one field, for example onlineVerifiedAtEpochMs, yields false.
     */
    fun matches(permit: DirectInviteRecoveryV3ReceiptCommittedPermit): Boolean =
        isFactoryProduced() &&
            permitPins == PermitPins.from(permit) &&
            DirectInviteRecoveryV3CompletionHashes.sha256(frozenCiphertext) ==
                permitPins.bootstrapCiphertextSha256

    companion object {
        fun create(
            expectedHandle: ActiveWalletGuardHandle,
            walletIdentity: WalletGuardIdentity,
            permit: DirectInviteRecoveryV3ReceiptCommittedPermit,
            ciphertext: ByteArray,
        ): DirectInviteRecoveryV3BootstrapDecryptRequest? {
            // Returns null when any check fails: empty ciphertext, a permit not durably
            // authenticated, an authority that does not match the handle, a wallet binding hash or
            // owner address mismatch, or a ciphertext whose hash differs from the permit's
            // bootstrap hash.
            if (ciphertext.isEmpty() ||
                !permit.isDurablyAuthenticated ||
                !permit.authority.matches(expectedHandle) ||
                walletIdentity.walletBindingHash != expectedHandle.walletBindingHash ||
                walletIdentity.address != permit.ownerWalletAddress ||
                DirectInviteRecoveryV3CompletionHashes.sha256(ciphertext) !=
                permit.bootstrapCiphertextSha256
            ) {
                return null
            }
            // sourceRecordId is exposed publicly here and is also pinned in PermitPins, so matches
            // still rejects a permit with a different record id.
            return DirectInviteRecoveryV3BootstrapDecryptRequest(
                expectedHandle = expectedHandle,
                walletIdentity = walletIdentity,
                sourceRecordId = permit.sourceRecordId,
                ciphertext = ciphertext,
                permitPins = PermitPins.from(permit),
                provenance = DIRECT_INVITE_D6_BOOTSTRAP_DECRYPT_REQUEST_PROVENANCE,
            )
        }
    }

    /**
     * Snapshot of the permit's fields, so matches can compare a later permit by value rather than
     * by identity. Nullable fields compare equal when both sides are null.
     */
    private data class PermitPins(
        val sourceRecordId: String,
        val sourceRecordRevision: Long,
        val sourceVaultRevision: Long,
        val committedRecordRevision: Long,
        val committedVaultRevision: Long,
        val sourceCanonicalRecordSha256: String?,
        val committedCanonicalRecordSha256: String,
        val planDigestSha256: String?,
        val authority: DirectInviteRecoveryV3AuthorityGuardContext,
        val exactRequestSha256: String,
        val exactResponseSha256: String,
        val onlineVerifiedAtEpochMs: Long,
        val verificationAttemptRevision: Long,
        val ownerWalletAddress: String,
        val canonicalPeerAddress: String,
        val localContactIdHash: String,
        val inviteSlug: String,
        val receiptBindingHash: String,
        val bootstrapCiphertextSha256: String,
        val expectedFullAlias: String,
        val routeAliasSha256: String,
        val peerBindingHash: String,
        val observedTransactionId: String,
        val observedOuterPayloadSha256: String,
        val ownerHandoffWireSha256: String,
        val outerPayloadWireSha256: String,
    ) {
        companion object {
            /**
             * Copies field by field, so any permit field not listed here is not checked by
             * matches.
             */
            fun from(permit: DirectInviteRecoveryV3ReceiptCommittedPermit): PermitPins =
                PermitPins(
                    sourceRecordId = permit.sourceRecordId,
                    sourceRecordRevision = permit.sourceRecordRevision,
                    sourceVaultRevision = permit.sourceVaultRevision,
                    committedRecordRevision = permit.committedRecordRevision,
                    committedVaultRevision = permit.committedVaultRevision,
                    sourceCanonicalRecordSha256 = permit.sourceCanonicalRecordSha256,
                    committedCanonicalRecordSha256 = permit.committedCanonicalRecordSha256,
                    planDigestSha256 = permit.planDigestSha256,
                    authority = permit.authority,
                    exactRequestSha256 = permit.exactRequestSha256,
                    exactResponseSha256 = permit.exactResponseSha256,
                    onlineVerifiedAtEpochMs = permit.onlineVerifiedAtEpochMs,
                    verificationAttemptRevision = permit.verificationAttemptRevision,
                    ownerWalletAddress = permit.ownerWalletAddress,
                    canonicalPeerAddress = permit.canonicalPeerAddress,
                    localContactIdHash = permit.localContactIdHash,
                    inviteSlug = permit.inviteSlug,
                    receiptBindingHash = permit.receiptBindingHash,
                    bootstrapCiphertextSha256 = permit.bootstrapCiphertextSha256,
                    expectedFullAlias = permit.expectedFullAlias,
                    routeAliasSha256 = permit.routeAliasSha256,
                    peerBindingHash = permit.peerBindingHash,
                    observedTransactionId = permit.observedTransactionId,
                    observedOuterPayloadSha256 = permit.observedOuterPayloadSha256,
                    ownerHandoffWireSha256 = permit.ownerHandoffWireSha256,
                    outerPayloadWireSha256 = permit.outerPayloadWireSha256,
                )
        }
    }
}
