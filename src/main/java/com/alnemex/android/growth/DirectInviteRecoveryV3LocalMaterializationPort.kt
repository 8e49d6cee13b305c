/*
 * Declares the two suspending storage operations a direct-invite recovery uses: confirming a hash
 * pair, and writing a request at a caller-supplied time.
 */
package com.alnemex.android.growth

internal interface DirectInviteRecoveryV3LocalMaterializationPort {
    suspend fun confirmHashes(
        localContactIdHash: String,
        inboundDedupeHash: String,
    ): DirectInviteRecoveryV3LocalConfirmation

    suspend fun materialize(
        request: DirectInviteRecoveryV3LocalWriteRequest,
        nowMillis: Long,
    ): DirectInviteRecoveryV3LocalMaterializationResult
}
