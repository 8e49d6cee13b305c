/*
 * Resolves a raw external link into one typed target by trying recognizers in a fixed priority
 * order and returning the first match, or None when nothing claims it. Runtime config flags gate
 * the install-invite, direct-invite and contact-invite branches. When the install-invite or V2
 * contact-invite flag is off, that branch still claims its link and returns None instead of
 * passing it on. Wrapped open-url links are unwrapped and sent back through route from the top.
 */
package com.alnemex.android.deeplink

import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.AuthLinkSource
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.door.DoorControlDeepLink
import com.alnemex.android.groups.GroupsFastFeedJoinCodeParser
import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.pos.PaymentInvoiceLink
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.protocol.ContactInviteLinkClient
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.push.AlneMexPushDeepLink

/**
 * Single external-link resolver that maps a raw link string to a deep link target.
 */
internal object AlneMexDeepLinkRouter {
    /**
     * Order decides overlaps: a link accepted by both the push parser and the door parser becomes
     * Push, because push is tried first.
     */
    fun route(raw: String?): AlneMexDeepLinkTarget {
        // Runs on the untouched input, before the null, empty and whitespace checks below; matches
        // handles null itself.
        if (GeneralInstallInviteDeepLink.matches(raw)) {
            return if (AlneMexRuntimeBuildConfig.inviteEnabled) {
                AlneMexDeepLinkTarget.InstallInvite
            } else {
                AlneMexDeepLinkTarget.None
            }
        }
        if (AlneMexRuntimeBuildConfig.inviteEnabled) {
            GrowthDirectInviteLink.parse(raw)?.let { link ->
                return AlneMexDeepLinkTarget.DirectInvite(link)
            }
        }
        // Even with invites disabled, links in the reserved direct-invite namespace stop here as
        // None, so later recognizers never see them.
        if (GrowthDirectInviteLink.isReservedNamespaceCandidate(raw)) {
            return AlneMexDeepLinkTarget.None
        }
        // Null or empty input returns None.
        val candidate = raw?.takeIf { it.isNotEmpty() } ?: return AlneMexDeepLinkTarget.None
        val trimmed = candidate.trim()
        // Links with surrounding whitespace are rejected rather than cleaned up.
        if (candidate != trimmed) return AlneMexDeepLinkTarget.None
        // Wrapped open-url links are unwrapped and resolved again.
        if (AlneMexOpenUrlDeepLink.isReservedNamespaceCandidate(candidate)) {
            // The unwrapped value repeats every check from the top; a failed unwrap yields None.
            return AlneMexOpenUrlDeepLink.unwrap(candidate)?.let { route(it) } ?: AlneMexDeepLinkTarget.None
        }
        AlneMexPushDeepLink.fromRaw(trimmed)?.let { link ->
            return AlneMexDeepLinkTarget.Push(link)
        }
        PulseShareDeepLink.fromRaw(trimmed)?.let { link ->
            return AlneMexDeepLinkTarget.PulseShare(link)
        }
        // A parsed V2 invite with the flag off returns None rather than falling through to the
        // group or contact-link checks.
        ContactInviteV2.parseDeepLink(trimmed)?.let { invite ->
            return if (AlneMexRuntimeBuildConfig.contactInviteV2Enabled) {
                AlneMexDeepLinkTarget.ContactInvite(invite)
            } else {
                AlneMexDeepLinkTarget.None
            }
        }
        // The target keeps the original link alongside the normalized join code.
        GroupsFastFeedJoinCodeParser.normalizedDeepLinkCode(trimmed)?.let { code ->
            return AlneMexDeepLinkTarget.GroupJoin(trimmed, code)
        }
        if (ContactInviteLinkClient.isGroupInviteLink(trimmed)) {
            // Group invite links have no separate code, so the raw link fills both fields.
            return AlneMexDeepLinkTarget.GroupJoin(trimmed, trimmed)
        }
        // With the flag off, contact invite links fall through to the door, invoice and auth
        // checks.
        if (AlneMexRuntimeBuildConfig.contactInviteV2Enabled &&
            ContactInviteLinkClient.isContactInviteLink(trimmed)
        ) {
            return AlneMexDeepLinkTarget.ContactInviteLink(trimmed)
        }
        DoorControlDeepLink.fromRaw(trimmed)?.let { link ->
            return AlneMexDeepLinkTarget.Door(link)
        }
        // The invoice and auth parsers return an object for any input, and isRecognized decides
        // whether it counts.
        val invoice = PaymentInvoiceLink.fromRaw(trimmed, PaymentInvoiceLinkSource.DeepLink)
        if (invoice.isRecognized) {
            return AlneMexDeepLinkTarget.PaymentInvoice(invoice)
        }
        val auth = AuthLink.fromRaw(trimmed, AuthLinkSource.DeepLink)
        if (auth.isRecognized) {
            return AlneMexDeepLinkTarget.Auth(auth)
        }
        return AlneMexDeepLinkTarget.None
    }
}
