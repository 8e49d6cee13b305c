/*
 * Public invites always preview; Live invites send immediately only when direct claim is enabled,
 * otherwise they preview too.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2Mode

object GrowthPublicContactConsentPolicy {
    fun resolve(
        directClaimEnabled: Boolean,
        mode: ContactInviteV2Mode,
    ): GrowthPublicContactLinkDecision = when (mode) {
        ContactInviteV2Mode.Public -> GrowthPublicContactLinkDecision.Preview
        ContactInviteV2Mode.Live -> if (directClaimEnabled) {
            GrowthPublicContactLinkDecision.ImmediateLiveSend
        } else {
            GrowthPublicContactLinkDecision.Preview
        }
    }
}
