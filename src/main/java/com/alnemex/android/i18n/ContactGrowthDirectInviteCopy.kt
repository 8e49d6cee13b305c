/*
 * Holds the localized texts for the contact-growth direct-invite screens as one immutable snapshot
 * per locale. Code in this module builds it through create with a locale id and a key-to-text map.
 * Every text property is a getter that reads its fixed key from that map on each access. Nothing
 * is checked when the snapshot is built, so a missing key only surfaces when its property is first
 * read, as an IllegalArgumentException from requireNotNull.
 */
package com.alnemex.android.i18n

/**
 * The constructor is private so that instances only come from create, which copies the caller's
 * map.
 */
class ContactGrowthDirectInviteCopy private constructor(
    val localeId: String,
    private val values: Map<String, String>,
) {
    val senderTitle: String get() = value("growth_direct_invite_sender_title")
    val senderBody: String get() = value("growth_direct_invite_sender_body")
    val senderDisclosureTitle: String get() = value("growth_direct_invite_sender_disclosure_title")
    val senderDisclosureBody: String get() = value("growth_direct_invite_sender_disclosure_body")
    val displayNameLabel: String get() = value("growth_direct_invite_display_name_label")
    val displayNamePrivacy: String get() = value("growth_direct_invite_display_name_privacy")
    val create: String get() = value("growth_direct_invite_create")
    val creating: String get() = value("growth_direct_invite_creating")
    val share: String get() = value("growth_direct_invite_share")
    val shareBody: String get() = value("growth_direct_invite_share_body")
    val shareChooserTitle: String get() = value("growth_direct_invite_share_chooser_title")
    val activeTitle: String get() = value("growth_direct_invite_active_title")
    val activeExpires: String get() = value("growth_direct_invite_active_expires")
    val revoke: String get() = value("growth_direct_invite_revoke")
    val revoking: String get() = value("growth_direct_invite_revoking")
    val revoked: String get() = value("growth_direct_invite_revoked")
    val senderRecovery: String get() = value("growth_direct_invite_sender_recovery")
    val quota: String get() = value("growth_direct_invite_quota")
    val rateLimited: String get() = value("growth_direct_invite_rate_limited")
    val shareUnavailable: String get() = value("growth_direct_invite_share_unavailable")
    val verifiedTitle: String get() = value("growth_direct_invite_verified_title")
    val verifiedOwner: String get() = value("growth_direct_invite_verified_owner")
    val connectDisclosureTitle: String get() = value("growth_direct_invite_connect_disclosure_title")
    val connectDisclosureBody: String get() = value("growth_direct_invite_connect_disclosure_body")
    val connectIdentity: String get() = value("growth_direct_invite_connect_identity")
    val connectNoMessage: String get() = value("growth_direct_invite_connect_no_message")
    val connecting: String get() = value("growth_direct_invite_connecting")
    val insufficientFunds: String get() = value("growth_direct_invite_insufficient_funds")
    val handoffPending: String get() = value("growth_direct_invite_handoff_pending")
    val connected: String get() = value("growth_direct_invite_connected")
    val openChat: String get() = value("growth_direct_invite_open_chat")
    val securityError: String get() = value("growth_direct_invite_security_error")
    val receiptRetry: String get() = value("growth_direct_invite_receipt_retry")
    val gatePaused: String get() = value("growth_direct_invite_gate_paused")
    /**
     * This is an exact string comparison, so only the id "ar" counts as right-to-left. An id like
     * "ar-EG", or one for any other right-to-left language, yields false.
     */
    val isRtl: Boolean get() = localeId == "ar"

    /**
     * Every property goes through this lookup. It throws IllegalArgumentException when the key is
     * absent instead of returning an empty or default text.
     */
    private fun value(key: String): String = requireNotNull(values[key])

    companion object {
        // toMap copies the entries, so later changes to the caller's map, if it is mutable, do not
        // reach this instance.
        internal fun create(localeId: String, values: Map<String, String>) =
            ContactGrowthDirectInviteCopy(localeId, values.toMap())
    }
}
