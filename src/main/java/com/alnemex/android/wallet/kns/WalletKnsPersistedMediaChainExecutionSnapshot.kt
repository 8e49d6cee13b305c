/*
 * Holds one persisted media-chain execution record: its handles, phase, expiry and update times,
 * media and intent digests, route, and expected commit and reveal transaction ids. The constructor
 * is private, so instances come only through issue. Both issue and init compare against the
 * internal seal object by reference, which code outside this module cannot name. toString reveals
 * only the phase.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * acceptedCommitTransactionId is the only nullable value. Apart from the seal, no field is checked
 * here, so values arrive exactly as the issuer passes them.
 */
class WalletKnsPersistedMediaChainExecutionSnapshot private constructor(
    val uploadJournalHandle: String,
    val recoveryHandle: String,
    val phase: WalletKnsPersistedMediaChainExecutionPhase,
    val recoveryExpiresAtMillis: Long,
    val updatedAtMillis: Long,
    val mediaReferenceSha256: String,
    val descriptorSha256: String,
    val providerProofSha256: String,
    val route: WalletAddressRoute,
    val identitySequence: Long,
    val assetId: String,
    val profileFieldKey: KnsProfileFieldKey,
    val immutableMediaUrl: String,
    val chainIntentSha256: String,
    val acceptedCommitTransactionId: String?,
    val reservationFingerprintSha256: String,
    val expectedCommitTransactionId: String,
    val expectedRevealTransactionId: String,
    private val issuanceSeal: Any
) {
    init {
        // This is an identity check, not equality: only the seal object itself passes, and any
        // other value goes to corruptRecord.
        if (issuanceSeal !== WalletKnsPersistedMediaChainExecutionSnapshotIssuanceSeal) {
            corruptRecord()
        }
    }

    /**
     * Repeats the init check on the stored seal, so holders can confirm a snapshot's origin
     * without access to the private field.
     */
    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsPersistedMediaChainExecutionSnapshotIssuanceSeal
    /**
     * Printing only the phase keeps hashes, handles, URLs and transaction ids out of logs and
     * string output.
     */
    override fun toString(): String = "WalletKnsPersistedMediaChainExecutionSnapshot(phase=$phase, value=[redacted])"

    companion object {
        /**
         * issuer must be the seal object. It is stored as issuanceSeal, so the constructor's init
         * check then sees the same reference.
         */
        fun issue(
            issuer: Any,
            uploadJournalHandle: String,
            recoveryHandle: String,
            phase: WalletKnsPersistedMediaChainExecutionPhase,
            recoveryExpiresAtMillis: Long,
            updatedAtMillis: Long,
            mediaReferenceSha256: String,
            descriptorSha256: String,
            providerProofSha256: String,
            route: WalletAddressRoute,
            identitySequence: Long,
            assetId: String,
            profileFieldKey: KnsProfileFieldKey,
            immutableMediaUrl: String,
            chainIntentSha256: String,
            acceptedCommitTransactionId: String?,
            reservationFingerprintSha256: String,
            expectedCommitTransactionId: String,
            expectedRevealTransactionId: String
        ): WalletKnsPersistedMediaChainExecutionSnapshot {
            // This rejects a wrong issuer before construction; init would apply the same test
            // again.
            if (issuer !== WalletKnsPersistedMediaChainExecutionSnapshotIssuanceSeal) {
                corruptRecord()
            }
            return WalletKnsPersistedMediaChainExecutionSnapshot(
                uploadJournalHandle = uploadJournalHandle,
                recoveryHandle = recoveryHandle,
                phase = phase,
                recoveryExpiresAtMillis = recoveryExpiresAtMillis,
                updatedAtMillis = updatedAtMillis,
                mediaReferenceSha256 = mediaReferenceSha256,
                descriptorSha256 = descriptorSha256,
                providerProofSha256 = providerProofSha256,
                route = route,
                identitySequence = identitySequence,
                assetId = assetId,
                profileFieldKey = profileFieldKey,
                immutableMediaUrl = immutableMediaUrl,
                chainIntentSha256 = chainIntentSha256,
                acceptedCommitTransactionId = acceptedCommitTransactionId,
                reservationFingerprintSha256 = reservationFingerprintSha256,
                expectedCommitTransactionId = expectedCommitTransactionId,
                expectedRevealTransactionId = expectedRevealTransactionId,
                issuanceSeal = issuer
            )
        }
    }
}
