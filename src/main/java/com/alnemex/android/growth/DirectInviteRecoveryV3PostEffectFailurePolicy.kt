/*
 * Classifies protocol error codes from a failed create or claim call into a disposition, which the
 * post-effect reducer turns into a record transition. Codes not listed fall to a terminal default,
 * not to recovery.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteErrorCode

internal object DirectInviteRecoveryV3PostEffectFailurePolicy {
    /**
     * Three configuration or clock codes mean recovery; any other code, Expired included, is
     * DefinitiveRejected.
     */
    fun create(code: DirectInviteErrorCode): DirectInviteCreateServiceFailureDisposition =
        when (code) {
            DirectInviteErrorCode.ServiceMisconfigured,
            DirectInviteErrorCode.FeatureDisabled,
            DirectInviteErrorCode.ClockSkew,
            -> DirectInviteCreateServiceFailureDisposition.Recovery
            else -> DirectInviteCreateServiceFailureDisposition.DefinitiveRejected
        }

    fun claim(code: DirectInviteErrorCode): DirectInviteClaimServiceFailureDisposition =
        when (code) {
            // Quota and rate limits send the claimant back to preview instead of ending the flow.
            DirectInviteErrorCode.QuotaExceeded,
            DirectInviteErrorCode.RateLimited,
            -> DirectInviteClaimServiceFailureDisposition.RetryFromPreview
            // Expired, Revoked and AlreadyClaimed each map to their own terminal disposition.
            DirectInviteErrorCode.Expired ->
                DirectInviteClaimServiceFailureDisposition.TerminalExpired
            DirectInviteErrorCode.Revoked ->
                DirectInviteClaimServiceFailureDisposition.TerminalRevoked
            DirectInviteErrorCode.AlreadyClaimed ->
                DirectInviteClaimServiceFailureDisposition.TerminalConsumed
            // These are the same three recovery codes as for create; any code not listed becomes
            // TerminalUnavailable.
            DirectInviteErrorCode.ServiceMisconfigured,
            DirectInviteErrorCode.FeatureDisabled,
            DirectInviteErrorCode.ClockSkew,
            -> DirectInviteClaimServiceFailureDisposition.Recovery
            else -> DirectInviteClaimServiceFailureDisposition.TerminalUnavailable
        }
}
