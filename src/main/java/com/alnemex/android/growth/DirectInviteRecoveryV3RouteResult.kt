/*
 * Holds the four outcomes of route authentication: verified evidence, a pause carrying the fetch's
 * retryable reason, gate off, or a required security terminal with its reason and evidence.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3RouteResult {
    class Verified(
        val evidence: DirectInviteRecoveryV3AuthenticatedRouteEvidence,
    ) : DirectInviteRecoveryV3RouteResult

    class PausedRetryable(
        val reason: DirectInviteRecoveryV3RawTransactionResult.RetryableReason,
    ) : DirectInviteRecoveryV3RouteResult

    data object GateOff : DirectInviteRecoveryV3RouteResult

    class SecurityTerminalRequired(
        val reason: DirectInviteRecoveryV3SecurityReason,
        val evidence: DirectInviteRecoveryV3SecurityEvidence,
    ) : DirectInviteRecoveryV3RouteResult
}
