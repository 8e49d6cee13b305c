/*
 * Wraps a Recovery v3 record that has passed the candidate validation engine, along with the vault
 * revision, authority context and optional wallet identity taken from the same validation input.
 * The engine calls back with the record, and the private Proven subclass derives its canonical
 * bytes, which the base class copies and hashes once at construction.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentity
import java.security.MessageDigest

/**
 * Single trusted candidate-validation boundary for Recovery v3 history.
 *
 * Instances can only be produced through [validate] and carry frozen
 * canonical record bytes together with their SHA-256 hex digest.
 */
internal abstract class DirectInviteRecoveryV3ValidatedCandidate private constructor(
    val record: DirectInviteRecoveryV3Record,
    val expectedVaultRevision: Long,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val authenticatedWalletIdentity: WalletGuardIdentity?,
    canonicalRecordBytes: ByteArray,
) {
    /**
     * Copied so later changes to the array passed in cannot alter the stored bytes or make them
     * drift from the digest.
     */
    private val frozenCanonicalRecordBytes = canonicalRecordBytes.copyOf()
    val canonicalRecordSha256: String = sha256Hex(frozenCanonicalRecordBytes)

    /**
     * Each call returns a fresh copy, so holders cannot break the match between these bytes and
     * canonicalRecordSha256.
     */
    fun canonicalRecordBytes(): ByteArray = frozenCanonicalRecordBytes.copyOf()

    companion object {
        internal fun validate(
            input: DirectInviteRecoveryV3CandidateValidationInput,
        ): DirectInviteRecoveryV3CandidateValidationResult =
            DirectInviteRecoveryV3CandidateValidationEngine.validate(input) { record ->
                Proven(
                    record = record,
                    expectedVaultRevision = input.expectedVaultRevision,
                    authority = input.authority,
                    authenticatedWalletIdentity = input.authenticatedWalletIdentity,
                )
            }

        // Masking with 0xff keeps negative bytes unsigned, so -1 formats as "ff" rather than a
        // sign-extended value; a SHA-256 digest gives 64 lowercase hex characters.
        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
    }

    private class Proven(
        record: DirectInviteRecoveryV3Record,
        expectedVaultRevision: Long,
        authority: DirectInviteRecoveryV3AuthorityGuardContext,
        authenticatedWalletIdentity: WalletGuardIdentity?,
    ) : DirectInviteRecoveryV3ValidatedCandidate(
        record = record,
        expectedVaultRevision = expectedVaultRevision,
        authority = authority,
        authenticatedWalletIdentity = authenticatedWalletIdentity,
        canonicalRecordBytes = DirectInviteRecoveryV3RecordCanonical.bytes(record),
    )
}
