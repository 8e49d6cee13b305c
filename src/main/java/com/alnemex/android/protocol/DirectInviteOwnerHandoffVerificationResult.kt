/*
 * Lists the three outcomes of an owner handoff check: verified with its decoded parts, retry
 * online, or stop for security.
 */
package com.alnemex.android.protocol

internal sealed interface DirectInviteOwnerHandoffVerificationResult {
    data class Verified(
        val bootstrap: DirectInviteContactBootstrapV1,
        val capability: DirectInviteCapabilityV1,
        val signedClaim: DirectInviteClaimRequestV1,
        val receipt: DirectInviteClaimReceiptV1,
    ) : DirectInviteOwnerHandoffVerificationResult

    /**
     * Returned only when the online receipt check throws, so the same envelope can be tried again.
     */
    data object RetryableOnlineVerification : DirectInviteOwnerHandoffVerificationResult

    data object SecurityTerminal : DirectInviteOwnerHandoffVerificationResult
}
