/*
 * Turns factory-produced materialization evidence that matches the expected wallet handle into a
 * prepared local operation. It copies the evidence's contact and dedupe hashes and the handle's
 * binding hash, revision, session epoch hash and generation. Unproduced or mismatched evidence
 * yields null.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

object DirectInviteRecoveryV3PreparedLocalOperationFactory {
    fun create(
        expectedHandle: ActiveWalletGuardHandle,
        evidence: DirectInviteRecoveryV3LocalMaterializationEvidence
    ): DirectInviteRecoveryV3PreparedLocalOperation? {
        if (!evidence.isFactoryProduced() || !evidence.authority.matches(expectedHandle)) return null
        // Evidence allowing a previous-revision snapshot gets no write request, so the operation
        // is resume-only; otherwise a write request is required, and null from its factory yields
        // null here.
        val request = if (evidence.allowsPreviousRevisionSnapshot()) {
            null
        } else {
            DirectInviteRecoveryV3LocalWriteRequestFactory.create(evidence) ?: return null
        }
        return DirectInviteRecoveryV3PreparedLocalOperation(
            localContactIdHash = evidence.localContactIdHash,
            inboundDedupeHash = evidence.inboundDedupeHash,
            expectedWalletBindingHash = expectedHandle.walletBindingHash,
            expectedWalletRevision = expectedHandle.walletRevision,
            expectedWalletSessionEpochHash = expectedHandle.walletSessionEpochHash,
            expectedGeneration = expectedHandle.generation,
            writeRequest = request
        )
    }
}
