/*
 * Suspending port that sends a receipt projection for exact network verification.
 */
package com.alnemex.android.growth

internal interface DirectInviteRecoveryV3ReceiptNetworkPort {
    suspend fun verifyExact(
        source: DirectInviteRecoveryV3ReceiptNetworkProjection
    ): DirectInviteRecoveryV3ReceiptNetworkResult
}
