/*
 * Releases a dedicated barrier asynchronously, returning applied, rejected or retryable.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3DedicatedBarrierPort {
    suspend fun release(
        request: DirectInviteRecoveryV3DedicatedBarrierRequest,
    ): DirectInviteRecoveryV3DedicatedBarrierResult
}
