/*
 * Commits a validated contact invite for a claimed ingress row. It inserts the invite and reloads
 * it by invite id. It may readmit an invalid public invite, or a consumed public one whose owner
 * is a deleted peer. It then marks the ingress row consumed or invalid, depending on whether the
 * stored row matches the validated invite.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.PendingContactInviteDao
import com.alnemex.android.db.PendingContactInviteEntity
import com.alnemex.android.db.PendingInviteIngressDao
import com.alnemex.android.protocol.ContactInviteV2Mode

internal suspend fun storedContactInvite(
    contactDao: PendingContactInviteDao,
    validated: ValidatedPendingContactInvite,
    receivedAtMillis: Long,
    ingressDao: PendingInviteIngressDao,
    claim: ContactInviteDeepLinkInbox.ContactIngressClaim,
    database: AlneMexDatabase
): PendingContactInviteEntity? {
    // The insert result is ignored; the row read back by invite id below drives every later
    // decision.
    contactDao.insert(
        PendingContactInviteEntity(
            0L,
            validated.invite.inviteId,
            validated.deepLink,
            validated.invite.mode.wireValue,
            receivedAtMillis,
            validated.expiresAtMillis,
            "pending",
            null,
            null,
            null,
            null,
            null
        )
    )
    val existing = contactDao.getByInviteId(validated.invite.inviteId)
    val normalized = if (existing != null &&
        ContactInviteV2PendingPolicy.canReadmitInvalidPublicInvite(existing, validated)
    ) {
        // The readmission epoch comes from the prior received and terminal times plus the current
        // receipt time.
        val retryEpoch = ContactInviteReplayAdmissionPolicy.nextEpoch(
            receivedAtMillis = existing.receivedAtMillis,
            terminalAtMillis = existing.terminalAtMillis,
            nowMillis = receivedAtMillis
        )
        // check throws IllegalStateException unless the update reports exactly one changed row.
        check(
            contactDao.readmitInvalidPublicInvite(
                id = existing.id,
                inviteId = existing.inviteId,
                priorRawInviteLink = existing.rawInviteLink,
                validatedRawInviteLink = validated.deepLink,
                priorReceivedAtMillis = existing.receivedAtMillis,
                readmissionEpochMillis = retryEpoch,
                priorExpiresAtMillis = existing.expiresAtMillis,
                validatedExpiresAtMillis = validated.expiresAtMillis,
                priorTerminalAtMillis = existing.terminalAtMillis,
                priorClaimToken = existing.claimToken,
                priorClaimSessionId = existing.claimSessionId,
                priorClaimedAtMillis = existing.claimedAtMillis,
                priorClaimExpiresAtMillis = existing.claimExpiresAtMillis
            ) == 1
        )
        // Re-read so later checks see the readmitted row; a missing row throws
        // IllegalStateException.
        contactDao.getByInviteId(validated.invite.inviteId) ?: error("Required value was null.")
    } else {
        existing
    }
    // The deleted-peer lookup runs only when a stored row exists; with none, deletedPeer is false.
    val deletedPeer = normalized?.let {
        isDeletedContactInvitePeer(database, validated.invite.ownerAddress)
    } ?: false
    // Replay applies only to a consumed public invite identical to the validated one whose owner
    // is a deleted contact peer.
    val replayInvite = if (
        normalized?.state == "consumed" &&
        validated.invite.mode == ContactInviteV2Mode.Public &&
        ContactInviteV2PendingPolicy.isSameStoredInvite(normalized, validated) &&
        deletedPeer
    ) {
        val freshStartEpoch = ContactInviteReplayAdmissionPolicy.nextEpoch(
            receivedAtMillis = normalized.receivedAtMillis,
            terminalAtMillis = normalized.terminalAtMillis,
            nowMillis = receivedAtMillis
        )
        check(
            contactDao.readmitConsumedPublicAfterContactDeletion(
                id = normalized.id,
                inviteId = normalized.inviteId,
                rawInviteLink = normalized.rawInviteLink,
                readmissionEpochMillis = freshStartEpoch
            ) == 1
        )
        contactDao.getByInviteId(validated.invite.inviteId) ?: error("Required value was null.")
    } else {
        normalized
    }
    // True only for a non-null row matching the validated invite; a null row gives false.
    val canCommitValidatedInvite = replayInvite
        ?.let { ContactInviteV2PendingPolicy.isSameStoredInvite(it, validated) } == true
    val terminalState = if (canCommitValidatedInvite) {
        "consumed"
    } else {
        "invalid"
    }
    // Marks the claimed ingress row terminal under its claim token at the receipt time; any count
    // other than one throws.
    check(
        ingressDao.markTerminal(
            id = claim.row.id,
            operationId = claim.row.operationId,
            claimToken = claim.token,
            terminalState = terminalState,
            terminalAtMillis = receivedAtMillis
        ) == 1
    )
    // Null whenever the ingress was marked invalid, so callers get a row only for a committed
    // invite.
    return replayInvite.takeIf { canCommitValidatedInvite }
}
