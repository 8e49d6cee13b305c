/*
 * Declares the suspending gateway calls: create a challenge for a link and identity, then approve
 * it with wallet and signature.
 */
package com.alnemex.android.auth

internal interface AlneMexAuthFlowGateway {
    suspend fun createChallenge(
        link: AuthLink,
        identity: AuthIdentity,
    ): GatewayChallenge

    suspend fun approveChallenge(
        link: AuthLink,
        challenge: GatewayChallenge,
        wallet: AlneMexAuthWalletSnapshot,
        signature: String,
    ): ApprovalResult
}
