/*
 * Turns stored direct-invite recovery records into a sorted list of sender-side management items
 * for one point in time. project gathers the slugs held by owner records, then runs each visible
 * sender record through projectRecord. projectRecord checks the stored create request against the
 * stored response, derives an expiry and gets a status from localStatus. reconcileRemoteStatus
 * then adjusts that status with any remote observation keyed by record id. The phase sets at the
 * bottom decide which items take an active slot and which may be revoked.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier
import com.alnemex.android.protocol.NativeDirectInviteRawUtf8Verifier

internal object DirectInviteSenderManagementProjector {
    fun project(
        records: List<DirectInviteRecoveryV3Record>,
        nowMillis: Long,
        remoteObservations: Map<String, DirectInviteSenderRemoteObservation> = emptyMap(),
        verifier: DirectInviteRawUtf8Verifier = NativeDirectInviteRawUtf8Verifier,
    ): DirectInviteSenderManagementSnapshot {
        // Slugs of owner records outside OwnerSecurityTerminal; a sender record whose slug is in
        // this set is treated as handed off to an owner, and a sender with a null slug never
        // matches.
        val claimedSlugs = records.asSequence()
            .filter { record ->
                record.role == DirectInviteRecoveryV3Role.Owner &&
                    record.flowPhase != DirectInviteRecoveryV3FlowPhase.OwnerSecurityTerminal
            }
            .mapNotNull { it.inviteSlug }
            .toSet()
        // Only Sender records are shown, minus SenderIdle and SenderDisclosure; newest update
        // comes first, then newest creation, then record id descending so equal timestamps still
        // sort the same way.
        return DirectInviteSenderManagementSnapshot(
            records.asSequence()
                .filter { it.role == DirectInviteRecoveryV3Role.Sender }
                .filterNot { record ->
                    record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderIdle ||
                        record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderDisclosure
                }
                .map {
                    projectRecord(
                        record = it,
                        nowMillis = nowMillis,
                        claimedByOwnerHandoff = claimedSlugs.contains(it.inviteSlug),
                        remoteObservation = remoteObservations[it.recordId],
                        verifier = verifier,
                    )
                }
                .toList()
                .sortedWith(
                    compareByDescending<DirectInviteSenderManagementItem> { it.updatedAtMillis }
                        .thenByDescending { it.createdAtMillis }
                        .thenByDescending { it.recordId },
                ),
        )
    }

    /**
     * The create request is parsed from the prepared bundle and the create response is decoded
     * from the authenticated one, both through the given verifier; the remaining fields follow
     * from whether the two agree.
     */
    private fun projectRecord(
        record: DirectInviteRecoveryV3Record,
        nowMillis: Long,
        claimedByOwnerHandoff: Boolean,
        remoteObservation: DirectInviteSenderRemoteObservation?,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteSenderManagementItem {
        val bundle = record.preparedRequests.create
        val request = bundle?.let {
            DirectInviteCodec.parseAndVerifyCreateRequest(it.exactBytes(), verifier)
        }
        val response = record.authenticatedResponses.create?.let {
            DirectInviteCodec.decodeCreateResponse(it.exactBytes(), verifier)
        }
        val terminalSecurity = record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity
        // A stored response must echo the exact signed create request we prepared.
        val coherent = when {
            response == null -> request != null || terminalSecurity
            request != null -> response.signedCreate.canonicalJson() == request.canonicalJson()
            else -> false
        }
        // The expiry signed into the response wins over the local request's; with neither, the
        // item has no expiry and never times out.
        val expiresAtMillis = when {
            response != null && response.signedCreate != null -> response.signedCreate.expiresAtMillis
            request != null -> request.expiresAtMillis
            else -> null
        }
        val status = reconcileRemoteStatus(
            localStatus = localStatus(
                record = record,
                nowMillis = nowMillis,
                expiresAtMillis = expiresAtMillis,
                claimedByOwnerHandoff = claimedByOwnerHandoff,
                cryptographicallyCoherent = coherent,
            ),
            remote = remoteObservation,
        )
        // A null expiry counts as not expired; the bound is strict, so expiresAtMillis 1000 at
        // nowMillis 1000 gives false, matching localStatus, which treats it <= now as Expired.
        val notExpired = expiresAtMillis?.let { it > nowMillis } != false
        val activeSlotPhase = record.flowPhase in activeSlotSenderPhases
        // For example, SenderCreatePrepared with a request, no response and an unexpired time gets
        // Recovery from localStatus and so takes a slot.
        val activeSlot = activeSlotPhase &&
            notExpired &&
            status in setOf(
                DirectInviteSenderManagementStatus.Active,
                DirectInviteSenderManagementStatus.Revoking,
                DirectInviteSenderManagementStatus.Recovery,
            )
        // The URL exists only once a create response has decoded, so copy and share stay off
        // before that even when the status is Active.
        val canonicalSenderPayload = response?.url
        // remoteIdentity is built only when the record is coherent and has a slug; otherwise it is
        // null.
        return DirectInviteSenderManagementItem(
            recordId = record.recordId,
            recipientLabel = record.senderRecipientLabel,
            status = status,
            url = canonicalSenderPayload,
            expiresAtMillis = expiresAtMillis,
            createdAtMillis = record.createdAtEpochMs,
            updatedAtMillis = record.updatedAtEpochMs,
            canCopy = status == DirectInviteSenderManagementStatus.Active && notExpired && canonicalSenderPayload != null,
            canShare = status == DirectInviteSenderManagementStatus.Active && notExpired && canonicalSenderPayload != null,
            canRevoke = record.flowPhase in revocableSenderPhases &&
                notExpired &&
                status in setOf(
                    DirectInviteSenderManagementStatus.Active,
                    DirectInviteSenderManagementStatus.Revoking,
                    DirectInviteSenderManagementStatus.Recovery,
                ),
            countsTowardActiveLimit = activeSlot,
            remoteIdentity = record.inviteSlug
                ?.takeIf { coherent }
                ?.let { DirectInviteSenderRemoteIdentity(record.recordId, it) },
        )
    }

    /**
     * Order matters: failed coherence and SenderTerminalSecurity come first, a revoked record
     * whose slug an owner holds is Security, an owner handoff or SenderConsumed outranks
     * revocation and expiry, and a passed expiry outranks the phase mapping below.
     */
    private fun localStatus(
        record: DirectInviteRecoveryV3Record,
        nowMillis: Long,
        expiresAtMillis: Long?,
        claimedByOwnerHandoff: Boolean,
        cryptographicallyCoherent: Boolean,
    ): DirectInviteSenderManagementStatus = when {
        !cryptographicallyCoherent -> DirectInviteSenderManagementStatus.Security
        record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity ->
            DirectInviteSenderManagementStatus.Security
        claimedByOwnerHandoff && record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderRevoked ->
            DirectInviteSenderManagementStatus.Security
        record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderConsumed || claimedByOwnerHandoff ->
            DirectInviteSenderManagementStatus.Claimed
        record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderRevoked ->
            DirectInviteSenderManagementStatus.Revoked
        record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderExpired ||
            expiresAtMillis?.let { it <= nowMillis } == true -> DirectInviteSenderManagementStatus.Expired
        else -> when (record.flowPhase) {
            DirectInviteRecoveryV3FlowPhase.SenderShareReady,
            DirectInviteRecoveryV3FlowPhase.SenderActive,
            -> DirectInviteSenderManagementStatus.Active

            DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
            -> DirectInviteSenderManagementStatus.Revoking

            else -> DirectInviteSenderManagementStatus.Recovery
        }
    }

    /**
     * A missing or Active observation keeps the local status. A terminal local status survives a
     * matching or Recovery observation, but any other terminal report escalates it; local Revoked
     * with remote Claimed gives Security. An open local status is replaced outright, so local
     * Active with remote Expired gives Expired.
     */
    private fun reconcileRemoteStatus(
        localStatus: DirectInviteSenderManagementStatus,
        remote: DirectInviteSenderRemoteObservation?,
    ): DirectInviteSenderManagementStatus {
        if (remote == null || remote == DirectInviteSenderRemoteObservation.Active) return localStatus
        if (localStatus in terminalStatuses) {
            return when (remote) {
                DirectInviteSenderRemoteObservation.Revoked ->
                    if (localStatus == DirectInviteSenderManagementStatus.Revoked) localStatus else DirectInviteSenderManagementStatus.Security
                DirectInviteSenderRemoteObservation.Claimed ->
                    if (localStatus == DirectInviteSenderManagementStatus.Claimed) localStatus else DirectInviteSenderManagementStatus.Security
                DirectInviteSenderRemoteObservation.Expired ->
                    if (localStatus == DirectInviteSenderManagementStatus.Expired) localStatus else DirectInviteSenderManagementStatus.Security
                DirectInviteSenderRemoteObservation.Security ->
                    if (localStatus == DirectInviteSenderManagementStatus.Security) localStatus else DirectInviteSenderManagementStatus.Security
                DirectInviteSenderRemoteObservation.Active,
                DirectInviteSenderRemoteObservation.Recovery,
                -> localStatus
            }
        }
        return when (remote) {
            DirectInviteSenderRemoteObservation.Active -> localStatus
            DirectInviteSenderRemoteObservation.Revoked -> DirectInviteSenderManagementStatus.Revoked
            DirectInviteSenderRemoteObservation.Claimed -> DirectInviteSenderManagementStatus.Claimed
            DirectInviteSenderRemoteObservation.Expired -> DirectInviteSenderManagementStatus.Expired
            DirectInviteSenderRemoteObservation.Security -> DirectInviteSenderManagementStatus.Security
            DirectInviteSenderRemoteObservation.Recovery -> DirectInviteSenderManagementStatus.Recovery
        }
    }

    /**
     * Statuses that reconcileRemoteStatus will not let a disagreeing remote report overwrite.
     */
    private val terminalStatuses = setOf(
        DirectInviteSenderManagementStatus.Revoked,
        DirectInviteSenderManagementStatus.Claimed,
        DirectInviteSenderManagementStatus.Expired,
        DirectInviteSenderManagementStatus.Security,
    )
    /**
     * Phases in which a sender record may hold one of the limited active slots, subject to the
     * expiry and status checks in projectRecord.
     */
    private val activeSlotSenderPhases = setOf(
        DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared,
        DirectInviteRecoveryV3FlowPhase.SenderCreateInFlight,
        DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery,
        DirectInviteRecoveryV3FlowPhase.SenderActiveGatePaused,
        DirectInviteRecoveryV3FlowPhase.SenderShareReady,
        DirectInviteRecoveryV3FlowPhase.SenderActive,
        DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
        DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
        DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
        DirectInviteRecoveryV3FlowPhase.SenderWalletPaused,
    )
    /**
     * Create phases are absent, so an invite must reach SenderShareReady before revocation is
     * offered.
     */
    private val revocableSenderPhases = setOf(
        DirectInviteRecoveryV3FlowPhase.SenderShareReady,
        DirectInviteRecoveryV3FlowPhase.SenderActive,
        DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
        DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
        DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
    )
}
