/*
 * Decides how a direct invite link is handled. A link is dropped at ingress when ingest is
 * refused, passed on once per request nonce, and counted as handled when its host and slug match
 * the pending invite.
 */
package com.alnemex.android.growth

object GrowthPendingDirectRequestPolicy {
    fun shouldDiscardAtIngress(
        link: GrowthDirectInviteLink?,
        snapshot: GrowthGateSnapshot,
    ): Boolean = link != null && !GrowthPendingInviteIngestPolicy.shouldIngest(snapshot)

    fun linkForIngest(
        link: GrowthDirectInviteLink?,
        requestNonce: Int,
        lastHandledRequestNonce: Int?,
    ): GrowthDirectInviteLink? = link.takeIf { lastHandledRequestNonce == null || requestNonce != lastHandledRequestNonce }

    fun wasHandled(
        requestedLink: GrowthDirectInviteLink?,
        pending: GrowthPendingInvite?,
    ): Boolean = requestedLink != null &&
        pending != null &&
        pending.trustedHost == requestedLink.trustedHost &&
        pending.opaqueSlug == requestedLink.opaqueSlug
}
