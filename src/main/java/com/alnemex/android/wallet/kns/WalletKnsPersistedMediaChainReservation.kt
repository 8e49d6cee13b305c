/*
 * Holds a persisted media chain reservation: upload and recovery handles, phase, hashes, route,
 * identity, asset, field key, media URL and expected transaction ids. The only way to build one is
 * the companion's issue, which compares the issuer with the seal object by identity before
 * constructing. Anything else is handed to recoveryFail with CorruptRecord. Later code can call
 * hasValidProvenance to confirm an instance came through that path.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * The private constructor leaves issue as the only way to create an instance, so every instance
 * stores whatever issuer that call received.
 */
class WalletKnsPersistedMediaChainReservation private constructor(
    val uploadJournalHandle: String,
    val recoveryHandle: String,
    val phase: WalletKnsPersistedMediaChainExecutionPhase,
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
    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsPersistedMediaChainReservationIssuanceSeal

    companion object {
        fun issue(
            issuer: Any,
            uploadJournalHandle: String,
            recoveryHandle: String,
            phase: WalletKnsPersistedMediaChainExecutionPhase,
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
        ): WalletKnsPersistedMediaChainReservation {
            // The seal object is internal, so code outside this module cannot name it to pass this
            // check.
            if (issuer !== WalletKnsPersistedMediaChainReservationIssuanceSeal) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.CorruptRecord)
            }
            // The issuer is stored as the seal, which lets hasValidProvenance repeat the same
            // identity test on the finished record.
            return WalletKnsPersistedMediaChainReservation(
                uploadJournalHandle = uploadJournalHandle,
                recoveryHandle = recoveryHandle,
                phase = phase,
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

    /**
     * Redacted so handles, hashes and transaction ids do not show up in logs or string output.
     */
    override fun toString(): String = "WalletKnsPersistedMediaChainReservation(value=[redacted])"
}
