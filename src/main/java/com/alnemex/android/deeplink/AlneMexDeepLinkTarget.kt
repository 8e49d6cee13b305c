/*
 * Defines the closed set of outcomes the router can return, each carrying the parsed link or raw
 * string it was built from.
 */
package com.alnemex.android.deeplink

import com.alnemex.android.auth.AuthLink
import com.alnemex.android.door.DoorControlDeepLink
import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.pos.PaymentInvoiceLink
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.push.AlneMexPushDeepLink

internal sealed class AlneMexDeepLinkTarget {
    /**
     * Covers unrecognized, malformed and feature-disabled links alike.
     */
    object None : AlneMexDeepLinkTarget()
    /**
     * Carries no data, since the matcher accepts only the canonical invite link.
     */
    object InstallInvite : AlneMexDeepLinkTarget()
    data class DirectInvite(val link: GrowthDirectInviteLink) : AlneMexDeepLinkTarget()
    data class Push(val link: AlneMexPushDeepLink) : AlneMexDeepLinkTarget()
    data class PulseShare(val link: PulseShareDeepLink) : AlneMexDeepLinkTarget()
    data class ContactInvite(val invite: ContactInviteV2) : AlneMexDeepLinkTarget()
    /**
     * raw keeps the original link; code is the normalized join code, or the raw link itself for
     * group invite links.
     */
    data class GroupJoin(
        val raw: String,
        val code: String,
    ) : AlneMexDeepLinkTarget()
    data class ContactInviteLink(val raw: String) : AlneMexDeepLinkTarget()
    data class Door(val link: DoorControlDeepLink) : AlneMexDeepLinkTarget()
    data class PaymentInvoice(val link: PaymentInvoiceLink) : AlneMexDeepLinkTarget()
    data class Auth(val link: AuthLink) : AlneMexDeepLinkTarget()
}
