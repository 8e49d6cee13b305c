/*
 * Turns a remote Claimed or Expired observation into a sender terminal phase. It then either
 * checks a stored record against that phase or builds the record's terminal replacement. Both
 * paths need a sender record whose id and slug match the remote identity.
 */
package com.alnemex.android.growth

internal object DirectInviteSenderAuthoritativeTerminalPolicy {
    /**
     * For observations other than Claimed or Expired, the expected phase is null.
     */
    fun isDurableMatch(
        record: DirectInviteRecoveryV3Record,
        identity: DirectInviteSenderRemoteIdentity,
        observation: DirectInviteSenderRemoteObservation
    ): Boolean =
        record.role == DirectInviteRecoveryV3Role.Sender &&
            record.recordId == identity.recordId &&
            record.inviteSlug == identity.slug &&
            record.flowPhase == observation.terminalPhase()

    fun replacement(
        current: DirectInviteRecoveryV3Record,
        identity: DirectInviteSenderRemoteIdentity,
        observation: DirectInviteSenderRemoteObservation,
        nowEpochMs: Long
    ): DirectInviteRecoveryV3Record? {
        // Non-terminal observations produce no replacement.
        val terminalPhase = observation.terminalPhase()
            ?: return null

        return if (
            current.role == DirectInviteRecoveryV3Role.Sender &&
            current.recordId == identity.recordId &&
            current.inviteSlug == identity.slug
        ) {
            DirectInviteRecoveryV3TransitionFactory.senderAuthoritativeTerminal(
                current = current,
                terminalPhase = terminalPhase,
                nowEpochMs = nowEpochMs
            )
        } else {
            // A mismatched role, id or slug yields no replacement.
            null
        }
    }

    /**
     * Only Claimed and Expired count as terminal, and every other observation maps to null.
     */
    private fun DirectInviteSenderRemoteObservation.terminalPhase():
        DirectInviteRecoveryV3FlowPhase? =
        when (this) {
            DirectInviteSenderRemoteObservation.Claimed ->
                DirectInviteRecoveryV3FlowPhase.SenderConsumed

            DirectInviteSenderRemoteObservation.Expired ->
                DirectInviteRecoveryV3FlowPhase.SenderExpired

            else -> null
        }
}
