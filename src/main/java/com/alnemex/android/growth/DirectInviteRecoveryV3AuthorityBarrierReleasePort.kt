/*
 * Releases a dedicated barrier request only while the claim gate is open and the request still
 * matches the active wallet guard handle. A request not made by the factory is rejected outright,
 * while a closed gate or a stale handle yields Retryable so the caller may try again. Only a
 * request that passes both rounds of checks gets Applied.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardAuthority

class DirectInviteRecoveryV3AuthorityBarrierReleasePort(
    private val authority: ActiveWalletGuardAuthority,
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider =
        DirectInviteRecoveryV3RuntimeGateProvider,
) : DirectInviteRecoveryV3DedicatedBarrierPort {
    override suspend fun release(
        request: DirectInviteRecoveryV3DedicatedBarrierRequest,
    ): DirectInviteRecoveryV3DedicatedBarrierResult {
        // Rejected is final, unlike Retryable: gate or handle state can change later, but how a
        // request was produced cannot.
        if (!request.isFactoryProduced) return DirectInviteRecoveryV3DedicatedBarrierResult.Rejected
        if (!gates.current().canClaim) {
            return DirectInviteRecoveryV3DedicatedBarrierResult.Retryable
        }
        if (!request.matches(authority.currentHandle())) {
            return DirectInviteRecoveryV3DedicatedBarrierResult.Retryable
        }
        // Gate and authority handle are read again right before applying.
        if (!gates.current().canClaim ||
            !request.matches(authority.currentHandle())
        ) {
            return DirectInviteRecoveryV3DedicatedBarrierResult.Retryable
        }
        return DirectInviteRecoveryV3DedicatedBarrierResult.Applied
    }
}
