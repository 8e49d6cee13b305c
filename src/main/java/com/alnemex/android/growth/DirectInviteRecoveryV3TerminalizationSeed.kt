/*
 * Bundles everything needed to write a security-terminal record in one guarded step: trusted facts
 * captured from the stored record, the wallet authority guard, the expected and next record and
 * vault revisions, the security reason and evidence, and the sanitized record to write. isValid
 * checks all of these against each other and against the current wallet guard handle, and returns
 * false at the first mismatch. The constructor does no checking, so a seed is only known to be
 * consistent after isValid returns true.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3TerminalizationSeed(
    private val trustedContext: DirectInviteRecoveryV3TrustedCandidateContext,
    val trustedRole: DirectInviteRecoveryV3Role,
    val trustedRecordHandle: DirectInviteRecoveryV3TrustedRecordHandle,
    val trustedRecordId: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val expectedRecordRevision: Long,
    val nextRecordRevision: Long,
    val expectedVaultRevision: Long,
    val nextVaultRevision: Long,
    val reasonCode: DirectInviteRecoveryV3SecurityReason,
    val securityEvidence: DirectInviteRecoveryV3SecurityEvidence,
    val sourceAuthenticated: Boolean,
    val casPolicy: String,
    val untrustedFieldsPolicy: String,
    val sanitizedTerminalRecord: DirectInviteRecoveryV3Record,
) {
    /**
     * Checks run in this order: the authority guard, agreement with the trusted context, the fixed
     * policy strings, revision arithmetic, the record's fields, the evidence's own check, and
     * finally the record-semantics check.
     */
    fun isValid(currentHandle: ActiveWalletGuardHandle): Boolean {
        if (!authority.matches(currentHandle)) return false
        if (trustedRole != trustedContext.role) return false
        if (trustedRecordHandle != trustedContext.recordHandle) return false
        if (trustedRecordId != trustedContext.recordHandle.recordId) return false
        if (expectedRecordRevision != trustedContext.recordHandle.recordRevision) return false
        if (!sourceAuthenticated) return false
        if (authority.generation <= 0) return false
        if (casPolicy != CAS_POLICY || untrustedFieldsPolicy != UNTRUSTED_FIELDS_POLICY) return false
        if (expectedRecordRevision < 0 || expectedVaultRevision < 0) return false
        // Rejecting Long.MAX_VALUE means the +1 on the next two lines cannot overflow. For
        // example, expected revision 4 requires next revision 5.
        if (expectedRecordRevision == Long.MAX_VALUE || expectedVaultRevision == Long.MAX_VALUE) return false
        if (nextRecordRevision != expectedRecordRevision + 1) return false
        if (nextVaultRevision != expectedVaultRevision + 1) return false
        if (trustedRecordId != trustedRecordHandle.recordId) return false
        if (expectedRecordRevision != trustedRecordHandle.recordRevision) return false
        val record = sanitizedTerminalRecord
        if (record.recordId != trustedRecordId) return false
        if (record.role != trustedRole) return false
        if (record.recordRevision != nextRecordRevision) return false
        if (record.walletBindingHash != authority.walletBindingHash) return false
        if (record.walletRevision != authority.walletRevision) return false
        if (record.walletSessionEpochHash != authority.walletSessionEpochHash) return false
        // The reason code must match in three places: the seed, the record and the evidence.
        if (record.securityTerminalReasonCode != reasonCode || securityEvidence.reasonCode != reasonCode) return false
        if (record.securityEvidence != securityEvidence) return false
        // The terminal record must keep the creation time and label captured in the trusted
        // context, and carry the terminal update time chosen there.
        if (record.createdAtEpochMs != trustedContext.createdAtEpochMs) return false
        if (record.updatedAtEpochMs != trustedContext.terminalUpdatedAtEpochMs) return false
        if (record.senderRecipientLabel != trustedContext.senderRecipientLabel) return false
        if (record.pauseReason != DirectInviteRecoveryV3PauseReason.None) return false
        // For example, created 1000 with updated 999 fails, while updated 1000 passes.
        if (record.createdAtEpochMs <= 0 || record.updatedAtEpochMs < record.createdAtEpochMs) return false
        if (!securityEvidence.isSafe()) return false
        return DirectInviteRecoveryV3RecordSemantics.isSanitizedSecurityTerminal(record)
    }

    companion object {
        /**
         * isValid compares both policy strings exactly, so any other value makes the seed invalid.
         */
        const val CAS_POLICY =
            "fresh-live-lease-all-guards-and-exact-revisions"
        const val UNTRUSTED_FIELDS_POLICY =
            "all-raw-identity-route-payload-request-response-and-slug-fields-null"
    }
}
