/*
 * Holds the constant link shapes, path templates and policy strings for invite links. Direct
 * invites use a versioned path; legacy paths stay unchanged, and unknown purposes are rejected as
 * unsupported.
 */
package com.alnemex.android.growth

/** Link shapes and path decisions for Contact Growth invites. */
object ContactGrowthLinkContract {
    const val directInviteUrlShape: String = "https://direct.example/d/v1/{opaque_slug}"
    const val publicContactUrlShape: String = "existing_versioned_public_contact_link"
    const val legacyPathPolicy: String = "legacy_only_unchanged"
    const val legacyProbeResult: String = "accepted_as_live_auto_accept"
    const val linkPathDecision: String = "versioned_direct_path_required"
    const val generalInviteUrlShape: String = "https://invite.example/invite"
    /**
     * The custom-scheme link carries the general invite URL, percent-encoded, as its url query
     * parameter.
     */
    const val generalInviteCustomSchemeWrapper: String =
        "alnemex://open?url=https%3A%2F%2Finvite.example%2Finvite"
    const val directInvitePurpose: String = "direct_invite_v1"
    /**
     * The same path as in directInviteUrlShape, without the host.
     */
    const val directInvitePathTemplate: String = "/d/v1/{opaque_slug}"
    const val legacyDirectCandidatePathTemplate: String = "/i/{slug}"
    const val legacyUnknownPurposeBehavior: String = "ignored_by_archived_legacy_clients"
    const val requiredUnknownPurposeBehavior: String = "reject_as_unsupported"
}
