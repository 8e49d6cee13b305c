/*
 * Holds the facts taken from a stored record that a terminalization seed must preserve. from
 * copies the role, id, revision, creation time and label from the record. Only the terminal update
 * time comes from the caller. The seed then requires its record handle, role and timestamps to
 * equal these values exactly.
 */
package com.alnemex.android.growth

internal data class DirectInviteRecoveryV3TrustedCandidateContext(
    val role: DirectInviteRecoveryV3Role,
    val recordHandle: DirectInviteRecoveryV3TrustedRecordHandle,
    val createdAtEpochMs: Long,
    val terminalUpdatedAtEpochMs: Long,
    val senderRecipientLabel: String? = null,
) {
    companion object {
        fun from(
            record: DirectInviteRecoveryV3Record,
            terminalUpdatedAtEpochMs: Long,
        ): DirectInviteRecoveryV3TrustedCandidateContext = DirectInviteRecoveryV3TrustedCandidateContext(
            role = record.role,
            recordHandle = DirectInviteRecoveryV3TrustedRecordHandle(
                recordId = record.recordId,
                recordRevision = record.recordRevision,
            ),
            createdAtEpochMs = record.createdAtEpochMs,
            terminalUpdatedAtEpochMs = terminalUpdatedAtEpochMs,
            senderRecipientLabel = record.senderRecipientLabel,
        )
    }
}
