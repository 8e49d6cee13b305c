/*
 * Decides which screen, if any, an install-invite deep link opens, and builds the text for sharing
 * the general invite. Every path goes through isShareEnabled, so a disabled or failing provider
 * hides the invite and blocks sharing. resolveRequest wraps destination with a request nonce that
 * the caller stores and passes back, so each request opens a screen once. sharePayload checks the
 * localized copy and appends the fixed link; shareDecision turns a missing payload into
 * Unavailable.
 */
package com.alnemex.android.growth

import com.alnemex.android.deeplink.AlneMexDeepLinkTarget
import com.alnemex.android.i18n.ContactGrowthGeneralInviteCopy

/**
 * Appended on its own line after the share body.
 */
private const val GENERAL_INVITE_URL = "https://app.example/invite"

/**
 * With the default provider, sharing is always disabled and every destination is Hidden.
 */
class GrowthGeneralInviteCoordinator internal constructor(
    private val availabilityProvider: GrowthGeneralInviteAvailabilityProvider =
        GrowthGeneralInviteAvailabilityProvider { false },
) {
    // A provider that throws counts as disabled rather than failing the caller.
    fun isShareEnabled(): Boolean = runCatching { availabilityProvider.isAvailable() }.getOrDefault(false)

    internal fun destination(
        target: AlneMexDeepLinkTarget,
        identityState: GrowthGeneralInviteIdentityState,
    ): GrowthGeneralInviteDestination {
        if (target !is AlneMexDeepLinkTarget.InstallInvite || !isShareEnabled()) return GrowthGeneralInviteDestination.Hidden
        return when (identityState) {
            GrowthGeneralInviteIdentityState.Unknown -> GrowthGeneralInviteDestination.Hidden
            GrowthGeneralInviteIdentityState.Missing -> GrowthGeneralInviteDestination.Welcome
            GrowthGeneralInviteIdentityState.Present -> GrowthGeneralInviteDestination.Recommendation
        }
    }

    internal fun resolveRequest(
        target: AlneMexDeepLinkTarget,
        identityState: GrowthGeneralInviteIdentityState,
        requestNonce: Int,
        lastHandledRequestNonce: Int?,
        lastHandledDestination: GrowthGeneralInviteDestination? = null,
        activeDestination: GrowthGeneralInviteDestination? = null,
    ): GrowthGeneralInviteRequestResolution {
        val destination = destination(target, identityState)
        // A new nonce is recorded only when something is shown: nonce 5 after 4 with Unknown
        // identity gives Hidden and keeps 4, so nonce 5 is treated as new again once identity
        // resolves.
        if (lastHandledRequestNonce != requestNonce) {
            return GrowthGeneralInviteRequestResolution(
                destination = destination,
                lastHandledRequestNonce = if (destination != GrowthGeneralInviteDestination.Hidden) {
                    requestNonce
                } else {
                    lastHandledRequestNonce
                },
                lastHandledDestination = if (destination != GrowthGeneralInviteDestination.Hidden) {
                    destination
                } else {
                    lastHandledDestination
                },
            )
        }
        // For an already handled nonce, nothing is shown again except a step from an open Welcome
        // screen to Recommendation once identity becomes Present.
        val progress = activeDestination == GrowthGeneralInviteDestination.Welcome &&
            destination == GrowthGeneralInviteDestination.Recommendation
        return GrowthGeneralInviteRequestResolution(
            destination = if (progress) GrowthGeneralInviteDestination.Recommendation else GrowthGeneralInviteDestination.Hidden,
            lastHandledRequestNonce = lastHandledRequestNonce,
            lastHandledDestination = if (progress) GrowthGeneralInviteDestination.Recommendation else lastHandledDestination,
        )
    }

    fun sharePayload(copy: ContactGrowthGeneralInviteCopy): GrowthGeneralInviteSharePayload? {
        if (!isShareEnabled()) return null
        // Blank or whitespace-only copy yields no payload.
        val body = copy.shareBody.trim().takeIf { it.isNotEmpty() } ?: return null
        val chooserTitle = copy.chooserTitle.trim().takeIf { it.isNotEmpty() } ?: return null
        // A body with its own link is rejected, so the appended invite link is the only link in
        // the text.
        if (body.contains("http://", ignoreCase = true) || body.contains("https://", ignoreCase = true)) return null
        val text = "$body\n$GENERAL_INVITE_URL"
        // The invite link must occur exactly once in the shared text.
        if (text.windowed(GENERAL_INVITE_URL.length).count { it == GENERAL_INVITE_URL } != 1) return null
        return GrowthGeneralInviteSharePayload(text = text, chooserTitle = chooserTitle)
    }

    // Launch only when sharePayload accepts the copy.
    fun shareDecision(copy: ContactGrowthGeneralInviteCopy): GrowthGeneralInviteShareDecision =
        sharePayload(copy)?.let { GrowthGeneralInviteShareDecision.Launch(it) }
            ?: GrowthGeneralInviteShareDecision.Unavailable
}
