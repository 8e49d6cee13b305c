/*
 * Turns factory-made await evidence into a fixed projection for the receipt network step. It holds
 * the invite slug, the attempt revision, a private copy of the exact request wire and the wallet
 * binding, revision, session epoch hash and generation taken from the evidence's authority. A
 * later wallet guard handle is checked against those stored values. The constructor is private, so
 * instances come only from fromAwaitEvidence or factoryCopyOrNull, and both stamp the same
 * provenance token.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3ReceiptNetworkProjection private constructor(
    val inviteSlug: String,
    val verificationAttemptRevision: Long,
    exactRequest: DirectInviteRecoveryV3ExactWire,
    val expectedWalletBindingHash: String,
    val expectedWalletRevision: Long,
    val expectedWalletSessionEpochHash: String,
    val expectedGeneration: Long,
    private val provenance: Any,
) {
    // Defensive copy so later changes to the caller's wire cannot alter this projection.
    private val frozenExactRequest = DirectInviteRecoveryV3ExactWire(exactRequest.exactBytes())
    /**
     * Wraps the frozen bytes in a new wire on each call, so no caller ever receives
     * frozenExactRequest itself.
     */
    fun exactRequest(): DirectInviteRecoveryV3ExactWire = DirectInviteRecoveryV3ExactWire(frozenExactRequest.exactBytes())
    val exactRequestSha256: String get() = frozenExactRequest.wireSha256

    // Only instances built with the private provenance token count as factory-produced.
    fun isFactoryProduced(): Boolean = provenance === DIRECT_INVITE_D6_RECEIPT_NETWORK_PROJECTION_PROVENANCE

    /**
     * A null handle gives false, and all four values must be equal; for example, expected
     * generation 5 against a handle at 6 gives false, even when the binding hash matches.
     */
    fun matches(handle: ActiveWalletGuardHandle?): Boolean = handle != null &&
        handle.walletBindingHash == expectedWalletBindingHash &&
        handle.walletRevision == expectedWalletRevision &&
        handle.walletSessionEpochHash == expectedWalletSessionEpochHash &&
        handle.generation == expectedGeneration

    /**
     * A new instance is returned only when this one carries the token; otherwise the result is
     * null. The constructor wraps frozenExactRequest again, so the copy shares no wire object with
     * this instance.
     */
    fun factoryCopyOrNull(): DirectInviteRecoveryV3ReceiptNetworkProjection? =
        if (isFactoryProduced()) {
            DirectInviteRecoveryV3ReceiptNetworkProjection(
                inviteSlug = inviteSlug,
                verificationAttemptRevision = verificationAttemptRevision,
                exactRequest = frozenExactRequest,
                expectedWalletBindingHash = expectedWalletBindingHash,
                expectedWalletRevision = expectedWalletRevision,
                expectedWalletSessionEpochHash = expectedWalletSessionEpochHash,
                expectedGeneration = expectedGeneration,
                provenance = DIRECT_INVITE_D6_RECEIPT_NETWORK_PROJECTION_PROVENANCE,
            )
        } else {
            null
        }

    companion object {
        /**
         * Evidence that is not factory-produced gives null. Otherwise the wallet expectations are
         * read once from source.authority, so later changes to that authority do not reach the
         * projection.
         */
        fun fromAwaitEvidence(source: DirectInviteRecoveryV3ReceiptAwaitEvidence): DirectInviteRecoveryV3ReceiptNetworkProjection? =
            if (!source.isFactoryProduced()) {
                null
            } else {
                DirectInviteRecoveryV3ReceiptNetworkProjection(
                    inviteSlug = source.inviteSlug,
                    verificationAttemptRevision = source.verificationAttemptRevision,
                    exactRequest = source.exactRequest(),
                    expectedWalletBindingHash = source.authority.walletBindingHash,
                    expectedWalletRevision = source.authority.walletRevision,
                    expectedWalletSessionEpochHash = source.authority.walletSessionEpochHash,
                    expectedGeneration = source.authority.generation,
                    provenance = DIRECT_INVITE_D6_RECEIPT_NETWORK_PROJECTION_PROVENANCE,
                )
            }
    }
}
