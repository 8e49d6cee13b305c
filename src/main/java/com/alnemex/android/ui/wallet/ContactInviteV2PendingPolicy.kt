/*
 * Turns an invite deep link into a ValidatedPendingContactInvite, then judges stored
 * pending-invite rows against it. The same-invite, readmission and dispatch-receipt checks all
 * consume the output of validate. The processing-recovery check reads only the stored row's state
 * and claim fields. Rows use the state strings "processing" for a claimed row and "invalid" for an
 * invalid one.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.PendingContactInviteEntity
import com.alnemex.android.profile.NativeProfileAvatarV2ContactSignatureVerifier
import com.alnemex.android.profile.ProfileAvatarV2ContactCapabilityEvidenceFactory
import com.alnemex.android.profile.ProfileAvatarV2ContactSignatureVerifier
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContactInviteV2StoredRequestPolicy

internal object ContactInviteV2PendingPolicy {
    const val processingState = "processing"
    private const val invalidState = "invalid"

    fun validate(
        deepLink: String,
        nowMillis: Long,
        contactEnabled: Boolean,
        verifier: ProfileAvatarV2ContactSignatureVerifier = NativeProfileAvatarV2ContactSignatureVerifier,
    ): ValidatedPendingContactInvite? {
        // Every rejection returns null with no reason: the feature is off, the link fails to
        // parse, the signed contract fails, or the invite has expired.
        if (!contactEnabled) return null
        val invite = ContactInviteV2.parseDeepLink(deepLink) ?: return null
        if (
            !ProfileAvatarV2ContactCapabilityEvidenceFactory.isSignedInviteContractValid(
                invite = invite,
                observedAtMillis = nowMillis,
                requireExactAvatarCapability = false,
                verifier = verifier,
            )
        ) return null
        // Invites without an explicit expiry expire 90 days after creation.
        val expiresAtMillis = invite.expiresAtMillis
            ?: invite.createdAtMillis.safeAdd(7_776_000_000L)
        // An expiry equal to nowMillis already counts as expired.
        if (isExpired(expiresAtMillis = expiresAtMillis, nowMillis = nowMillis)) return null
        // The kept deep link is re-serialized from the parsed invite, not copied from the caller's
        // string.
        return ValidatedPendingContactInvite(
            invite = invite,
            deepLink = invite.deepLink(),
            expiresAtMillis = expiresAtMillis,
        )
    }

    fun isSameStoredInvite(
        stored: PendingContactInviteEntity,
        validated: ValidatedPendingContactInvite,
    ): Boolean {
        // The cheap field comparisons run first, so the stored raw link is parsed only when they
        // agree.
        if (
            stored.inviteId != validated.invite.inviteId ||
            stored.mode != validated.invite.mode.wireValue ||
            stored.expiresAtMillis != validated.expiresAtMillis
        ) {
            return false
        }
        // An unparseable stored link counts as different. Canonical JSON includes signatures, so
        // the same fields with a different signature do not match.
        val storedInvite = ContactInviteV2.parseDeepLink(stored.rawInviteLink) ?: return false
        return storedInvite.canonicalJson(includeSignature = true) ==
            validated.invite.canonicalJson(includeSignature = true)
    }

    /**
     * Readmission needs an invalid-state row, public mode on both the row and the new invite, and
     * a full same-invite match.
     */
    fun canReadmitInvalidPublicInvite(
        stored: PendingContactInviteEntity,
        validated: ValidatedPendingContactInvite,
    ): Boolean =
        stored.state == invalidState &&
            stored.mode == ContactInviteV2Mode.Public.wireValue &&
            validated.invite.mode == ContactInviteV2Mode.Public &&
            isSameStoredInvite(stored, validated)

    /**
     * This is true only for a non-provisional, outgoing, pending or accepted V2 request for this
     * invite id that has a non-blank transaction id. Its peer and target must be the owner, and
     * its requester must be non-blank and not the owner. Addresses are compared trimmed and
     * ignoring case. A null minimum skips the block-time check.
     */
    fun hasDurableDispatchReceipt(
        stored: PendingContactInviteEntity,
        validated: ValidatedPendingContactInvite,
        request: ContactRequestEntity,
        minimumRequestBlockTimeMillis: Long? = null,
    ): Boolean =
        !request.isProvisional &&
            !request.requestTxId.isNullOrBlank() &&
            ContactRequestDirection.canonical(request.direction) == ContactRequestDirection.Outgoing &&
            ContactRequestStatus.canonical(request.status) in
                setOf(ContactRequestStatus.Pending, ContactRequestStatus.Accepted) &&
            (
                minimumRequestBlockTimeMillis == null ||
                    request.requestBlockTimeMillis >= minimumRequestBlockTimeMillis
                ) &&
            ContactInviteV2StoredRequestPolicy.isContactInviteV2(request) &&
            request.inviteId?.trim() == stored.inviteId &&
            request.peerAddress.trim().equals(validated.invite.ownerAddress.trim(), ignoreCase = true) &&
            request.targetAddress.trim().equals(validated.invite.ownerAddress.trim(), ignoreCase = true) &&
            request.requesterAddress.trim().isNotEmpty() &&
            !request.requesterAddress.trim().equals(validated.invite.ownerAddress.trim(), ignoreCase = true)

    /**
     * A processing row is recoverable when another session claimed it, when it has no claim
     * expiry, or when that expiry has been reached.
     */
    fun shouldRecoverProcessing(
        stored: PendingContactInviteEntity,
        processSessionId: String,
        nowMillis: Long,
    ): Boolean =
        stored.state == processingState &&
            (
                stored.claimSessionId != processSessionId ||
                    stored.claimExpiresAtMillis == null ||
                    nowMillis >= stored.claimExpiresAtMillis
                )

    /**
     * The sum saturates instead of wrapping. For example, 9_223_372_036_000_000_000 plus
     * 7_776_000_000 returns Long.MAX_VALUE.
     */
    private fun Long.safeAdd(value: Long): Long =
        if (this > Long.MAX_VALUE - value) Long.MAX_VALUE else this + value

    fun isExpired(
        expiresAtMillis: Long,
        nowMillis: Long,
    ): Boolean = nowMillis >= expiresAtMillis
}
