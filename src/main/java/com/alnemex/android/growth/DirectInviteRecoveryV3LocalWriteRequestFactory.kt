/*
 * Internal entry point that delegates to fromEvidence and returns null whenever the evidence fails
 * its checks.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3LocalWriteRequestFactory {
    fun create(
        evidence: DirectInviteRecoveryV3LocalMaterializationEvidence,
    ): DirectInviteRecoveryV3LocalWriteRequest? {
        return DirectInviteRecoveryV3LocalWriteRequest.fromEvidence(evidence)
    }
}
